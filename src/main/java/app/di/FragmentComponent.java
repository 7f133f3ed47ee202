package app.di;

import app.altavo.login.AltavoLoginFragment;

import dagger.hilt.internal.GeneratedComponent;
import flipboard.gui.SheetFragment;
import profile.ProfileFragment;
import reports.ReportFragment;
import screens.MagazineEditFragment;
import screens.MagazineListFragment;
import viewmodelfactory.DefaultViewModelFactories;

/**
 * The component of one fragment instance: it injects the fragment's fields and gives the view
 * model factory of its activity. A fragment injects itself in onAttach:
 * {@code ((FragmentComponent) generatedComponent()).injectXFragment(this)}.
 */
public abstract class FragmentComponent implements dagger.hilt.android.components.FragmentComponent,
        GeneratedComponent, DefaultViewModelFactories.FragmentEntryPoint {

    public abstract void injectProfileFragment(ProfileFragment fragment);

    public abstract void injectSheetFragment(SheetFragment fragment);

    public abstract void injectMagazineEditFragment(MagazineEditFragment fragment);

    public abstract void injectMagazineListFragment(MagazineListFragment fragment);

    public abstract void injectReportFragment(ReportFragment fragment);

    public abstract void injectContentFragment(AltavoLoginFragment fragment);
}
