package androidx.navigation.common;

public final class R {
  private R() {}

  public static final class attr {
    public static int action = 2130771970;

    public static int argType = 2130772030;

    public static int destination = 2130772370;

    public static int enterAnim = 2130772424;

    public static int exitAnim = 2130772435;

    public static int launchSingleTop = 2130772625;

    public static int mimeType = 2130772797;

    public static int nullable = 2130772867;

    public static int popEnterAnim = 2130772911;

    public static int popExitAnim = 2130772912;

    public static int popUpTo = 2130772913;

    public static int popUpToInclusive = 2130772914;

    public static int popUpToSaveState = 2130772915;

    public static int restoreState = 2130772949;

    public static int route = 2130772955;

    public static int startDestination = 2130773028;

    public static int uri = 2130773254;

    private attr() {}
  }

  public static final class styleable {
    public static int NavAction_android_id = 0;

    public static int NavAction_destination = 1;

    public static int NavAction_enterAnim = 2;

    public static int NavAction_exitAnim = 3;

    public static int NavAction_launchSingleTop = 4;

    public static int NavAction_popEnterAnim = 5;

    public static int NavAction_popExitAnim = 6;

    public static int NavAction_popUpTo = 7;

    public static int NavAction_popUpToInclusive = 8;

    public static int NavAction_popUpToSaveState = 9;

    public static int NavAction_restoreState = 10;

    public static int NavArgument_android_defaultValue = 1;

    public static int NavArgument_android_name = 0;

    public static int NavArgument_argType = 2;

    public static int NavArgument_nullable = 3;

    public static int NavDeepLink_action = 1;

    public static int NavDeepLink_android_autoVerify = 0;

    public static int NavDeepLink_mimeType = 2;

    public static int NavDeepLink_uri = 3;

    public static int NavGraphNavigator_startDestination = 0;

    public static int Navigator_android_id = 1;

    public static int Navigator_android_label = 0;

    public static int Navigator_route = 2;

    public static int[] NavAction = new int[] {
      16842960, 2130772370, 2130772424, 2130772435, 2130772625,
      2130772911, 2130772912, 2130772913, 2130772914, 2130772915,
      2130772949
    };

    public static int[] NavArgument = new int[] {
      16842755, 16843245, 2130772030, 2130772867
    };

    public static int[] NavDeepLink = new int[] {
      16844014, 2130771970, 2130772797, 2130773254
    };

    public static int[] NavGraphNavigator = new int[] {
      2130773028
    };

    public static int[] Navigator = new int[] {
      16842753, 16842960, 2130772955
    };

    private styleable() {}
  }
}
