package androidx.coordinatorlayout;

public final class R {
    private R() {
    }

    public static final class attr {
        public static int coordinatorLayoutStyle = 2130903359;
        public static int keylines = 2130903639;
        public static int layout_anchor = 2130903654;
        public static int layout_anchorGravity = 2130903655;
        public static int layout_behavior = 2130903656;
        public static int layout_dodgeInsetEdges = 2130903701;
        public static int layout_insetEdge = 2130903710;
        public static int layout_keyline = 2130903711;
        public static int statusBarBackground = 2130904099;

        private attr() {
        }
    }

    public static final class id {
        public static int bottom = 2131230827;
        public static int end = 2131230907;
        public static int left = 2131230970;
        public static int none = 2131231082;
        public static int right = 2131231123;
        public static int start = 2131231200;
        public static int top = 2131231246;

        private id() {
        }
    }

    public static final class style {
        public static int Widget_Support_CoordinatorLayout = 2131821687;

        private style() {
        }
    }

    public static final class styleable {
        public static int CoordinatorLayout_Layout_android_layout_gravity = 0;
        public static int CoordinatorLayout_Layout_layout_anchor = 1;
        public static int CoordinatorLayout_Layout_layout_anchorGravity = 2;
        public static int CoordinatorLayout_Layout_layout_behavior = 3;
        public static int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
        public static int CoordinatorLayout_Layout_layout_insetEdge = 5;
        public static int CoordinatorLayout_Layout_layout_keyline = 6;
        public static int CoordinatorLayout_keylines = 0;
        public static int CoordinatorLayout_statusBarBackground = 1;
        public static int[] CoordinatorLayout = {R.attr.keylines, R.attr.statusBarBackground};
        public static int[] CoordinatorLayout_Layout = {16842931, R.attr.layout_anchor, R.attr.layout_anchorGravity, R.attr.layout_behavior, R.attr.layout_dodgeInsetEdges, R.attr.layout_insetEdge, R.attr.layout_keyline};

        private styleable() {
        }
    }
}
