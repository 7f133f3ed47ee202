package screens;

import magazine.MagazineService;

/**
 * Sets the injected fields of MagazineListFragment.
 */
public final class MagazineListFragmentInjector {
    private MagazineListFragmentInjector() {
    }

    public static void injectMagazineService(MagazineListFragment instance, MagazineService magazineService) {
        instance.magazineService = magazineService;
    }
}
