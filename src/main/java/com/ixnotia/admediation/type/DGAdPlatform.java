/*
 * Gives each ad platform its own single bit, so several platforms can be combined into one long
 * mask and tested with isPlatformHit.
 */
package com.ixnotia.admediation.type;

public enum DGAdPlatform {
    Unknown(0x00000L),
    Adsense(0x00001L),
    Facebook(0x00002L),
    GoogleAdManager(0x00004L),
    IronSource(0x00008L),
    Tapjoy(0x00010L),
    Unity(0x00020L),
    Vungle(0x00040L),
    Chartboost(0x00080L),
    Mmedia(0x00100L),
    Adcolony(0x00200L),
    MobVista(0x00400L),
    Tencent(0x00800L),
    Inmobi(0x01000L),
    IronSource2(0x02000L),
    AppLovin(0x04000L),
    Toutiao(0x08000L),
    TopOn(0x10000L),
    Mintegral(0x20000L),
    Fyber(0x40000L)
    ;

    private final long mValue;
    DGAdPlatform(final long value) {
        this.mValue = value;
    }

    public long getValue() {
        return this.mValue;
    }

    /**
     * Any shared bit counts. For mask 0x0A (Facebook 0x02 | IronSource 0x08), Facebook gives 0x02
     * != 0 and is hit, while Adsense gives 0 and is not. Unknown, being 0, never hits.
     */
    public boolean isPlatformHit(final long platform) {
        return (platform & mValue) != 0;
    }
}
