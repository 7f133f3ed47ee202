package screens;

import magazine.MagazineService;

/**
 * Sets the injected fields of MagazineEditFragment.
 */
public final class MagazineEditFragmentInjector {
    private MagazineEditFragmentInjector() {
    }

    public static void injectMagazineService(MagazineEditFragment instance, MagazineService magazineService) {
        instance.magazineService = magazineService;
    }
}
