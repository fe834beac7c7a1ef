package com.cocos2d.melteno.template;

/**
 * Holds the game handler for code that has no activity at hand.
 */
public class PubShareService {
    private static PubShareService sInstance;
    private GameBaseHandlerInterface mGameHandler;

    public static synchronized PubShareService getInstance() {
        if (sInstance == null) {
            sInstance = new PubShareService();
        }
        return sInstance;
    }

    public void setGameHandler(GameBaseHandlerInterface gameHandler) {
        mGameHandler = gameHandler;
    }

    public GameBaseHandlerInterface getGameHandler() {
        return mGameHandler;
    }
}
