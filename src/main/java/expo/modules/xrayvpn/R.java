package expo.modules.xrayvpn;

public final class R {
    private R() {}

    public static final class xml {
        private xml() {}
        public static int be_update_paths = 0x7f130000;
    }
}
