/*
 * Stand-in for the maker's house-ad delegate (its servers are not available here).
 */
package com.degoo.diguogameshow;

public interface MeltenoGameShowDelegate {
    boolean shouldDisplayInterstitial();

    void didDisplayInterstitial(String source, FGAppItem item);

    void didClickInterstitial(String source, FGAppItem item);

    void didCloseInterstitial();

    void didDisplayStartInterstitial(String source);

    void didClickStartInterstitial(String source);

    void didDisplayStickee(String source);

    void didClickStickee(String source);

    boolean shouldDisplayMore();

    void didClickMore(String source);

    void didDisplayMore(String source);

    void didRefreshMore(long count, long ts);

    void didClickAlert(String source);

    void didCacheAlertData();

    void didDisplayAlert(String source);

    void didClickNative(String source);

    void didDisplayNative(String source);

    void didHideNative(String source);

    void didHideBanner(String source);

    void didClickBanner(String source, FGAppItem item);

    void didDisplayBanner(String source, FGAppItem item);

    void didReciveError(String source, String errorCode, String errorMessage);
}
