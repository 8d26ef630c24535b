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

    /**
     * There are no getters. LitePal maps the fields to columns by name, so renaming a field
     * changes its column.
     */
    public void setDate(String date) {
        this.date = date;
    }

    public void setGameTime(int gameTime) {
        this.gameTime = gameTime;
    }

    public void setMoney(int money) {
        this.money = money;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }
}
