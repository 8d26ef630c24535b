package com.ixtenix.talkingfriends.bradedex;

import org.litepal.crud.LitePalSupport;

/**
 * One slice of play time or one payment of a player on a day; stored by LitePal in table
 * limitbean (columns date, gametime, money, openid) and summed per day by HistoryQueryHelper.
 */
public class LimitBean extends LitePalSupport {

    /**
     * Day as yyyyMMdd.
     */
    private String date;

    /**
     * Seconds played.
     */
    private int gameTime;

    /**
     * Amount paid, in fen.
     */
    private int money;

    private String openId;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public int getGameTime() {
        return gameTime;
    }

    public void setGameTime(int gameTime) {
        this.gameTime = gameTime;
    }

    public int getMoney() {
        return money;
    }

    public void setMoney(int money) {
        this.money = money;
    }

    public String getOpenId() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }
}
