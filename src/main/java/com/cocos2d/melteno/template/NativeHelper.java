package com.cocos2d.melteno.template;

/**
 * Native ad presentation helpers.
 */
public class NativeHelper {
    /**
     * How a native ad comes on screen: fading in, or sliding up from below.
     */
    public enum NativeAnimation {
        FadeIn, SlideUp
    }
}
