package com.lyft.android.scissors;

public final class R {
  private R() {
  }

  public static final class attr {
    private attr() {
    }

    public static final int cropviewMaxScale = 2130903238;
    public static final int cropviewMinScale = 2130903239;
    public static final int cropviewShape = 2130903240;
    public static final int cropviewViewportOverlayColor = 2130903241;
    public static final int cropviewViewportOverlayPadding = 2130903242;
    public static final int cropviewViewportRatio = 2130903243;
  }


  public static final class id {
    private id() {
    }

    public static final int oval = 2131231603;
    public static final int rectangle = 2131231677;
  }


  public static final class styleable {
    private styleable() {
    }

    public static final int[] CropView = {2130903238, 2130903239, 2130903240, 2130903241, 2130903242, 2130903243};
    public static final int CropView_cropviewMaxScale = 0;
    public static final int CropView_cropviewMinScale = 1;
    public static final int CropView_cropviewShape = 2;
    public static final int CropView_cropviewViewportOverlayColor = 3;
    public static final int CropView_cropviewViewportOverlayPadding = 4;
    public static final int CropView_cropviewViewportRatio = 5;
  }
}
