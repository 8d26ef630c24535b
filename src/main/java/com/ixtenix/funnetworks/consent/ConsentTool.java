package com.ixtenix.funnetworks.consent;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixtenix.funnetworks.grid.ConsentGrid;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * The player's data-protection consents: the partners the grid lists ({@link ConsentGrid}), the
 * player's answer per partner, and whether the dialog is due. Only players in a GDPR country are asked.
 */
public class ConsentTool {
    private static final String PREFERENCES = "com.ixtenix.consent";
    private static final String KEY_ANSWERED_VERSION = "answeredVersion";
    /**
     * One boolean per partner under this prefix plus the partner id, for example
     * "approved.analytics".
     */
    private static final String KEY_APPROVED_PREFIX = "approved.";

    /** Partner id that stands for the app's own analytics. */
    public static final String ANALYTICS_PARTNER_ID = "analytics";

    private static ConsentTool instance;

    private final Context context;

    private ConsentTool(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * The first caller's context fixes the instance; contexts passed later are ignored.
     */
    public static synchronized ConsentTool getInstance(Context context) {
        if (instance == null) {
            instance = new ConsentTool(context);
        }
        return instance;
    }

    private SharedPreferences getPreferences() {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public boolean isGdprCountry() {
        JSONObject grid = ConsentGrid.getConsentGrid(context);
        // With no grid stored, the player is treated as outside GDPR countries: no dialog, and
        // analytics are allowed.
        return grid != null && grid.optBoolean(ConsentGrid.KEY_GDPR_COUNTRY, false);
    }

    /** @return the partners of the last grid with the player's answers (not approved until answered) */
    public List<GameEngineConsentDto> getConsents(ConsentFromSceneType sceneType) {
        List<GameEngineConsentDto> consents = new ArrayList<GameEngineConsentDto>();
        JSONObject grid = ConsentGrid.getConsentGrid(context);
        JSONArray partners = grid != null ? grid.optJSONArray(ConsentGrid.KEY_PARTNERS) : null;
        if (partners == null) {
            return consents;
        }
        SharedPreferences prefs = getPreferences();
        for (int i = 0; i < partners.length(); i++) {
            JSONObject partner = partners.optJSONObject(i);
            if (partner == null) {
                continue;
            }
            // A partner without an id gets the empty string, and the name falls back to the id.
            String id = partner.optString(ConsentGrid.KEY_PARTNER_ID);
            String name = partner.optString(ConsentGrid.KEY_PARTNER_NAME, id);
            // A partner never answered reads as not approved.
            consents.add(new GameEngineConsentDto(id, name, prefs.getBoolean(KEY_APPROVED_PREFIX + id, false)));
        }
        return consents;
    }

    /** Stores the player's answers; the dialog is then not due until the grid's partner list changes. */
    public void setConsents(List<GameEngineConsentDto> consents) {
        SharedPreferences.Editor editor = getPreferences().edit();
        for (GameEngineConsentDto consent : consents) {
            editor.putBoolean(KEY_APPROVED_PREFIX + consent.getId(), consent.isApproved());
        }
        // Stores the version of the current grid, or 0 when none is stored.
        editor.putInt(KEY_ANSWERED_VERSION, getGridVersion());
        editor.apply();
    }

    private int getGridVersion() {
        JSONObject grid = ConsentGrid.getConsentGrid(context);
        return grid != null ? grid.optInt(ConsentGrid.KEY_VERSION, 0) : 0;
    }

    /**
     * @return empty when the dialog is not due; else SHOW with FIRST_TIME (never answered) or NEW_CONSENT
     *         (the grid's partner list is newer than the answer)
     */
    public EnumSet<ConsentToolShow> getShowConsentTool() {
        EnumSet<ConsentToolShow> show = EnumSet.noneOf(ConsentToolShow.class);
        if (!isGdprCountry()) {
            return show;
        }
        SharedPreferences prefs = getPreferences();
        // contains() separates never answered from answered at version 0, which getInt alone
        // cannot.
        if (!prefs.contains(KEY_ANSWERED_VERSION)) {
            show.add(ConsentToolShow.SHOW);
            show.add(ConsentToolShow.FIRST_TIME);
        } else if (prefs.getInt(KEY_ANSWERED_VERSION, 0) < getGridVersion()) {
            show.add(ConsentToolShow.SHOW);
            show.add(ConsentToolShow.NEW_CONSENT);
        }
        return show;
    }

    /** A new consent grid was stored; answers given to partners no longer listed are dropped. */
    public void onReceiveNewGrid() {
        List<String> ids = new ArrayList<String>();
        for (GameEngineConsentDto consent : getConsents(ConsentFromSceneType.MAIN)) {
            ids.add(consent.getId());
        }
        SharedPreferences prefs = getPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        // Removals go to the editor and take effect at apply(), so the loop does not change the
        // keys it walks.
        for (String key : prefs.getAll().keySet()) {
            // A grid that stops listing "analytics" drops that approval, so in a GDPR country
            // analytics stop until the player answers again.
            if (key.startsWith(KEY_APPROVED_PREFIX) && !ids.contains(key.substring(KEY_APPROVED_PREFIX.length()))) {
                editor.remove(key);
            }
        }
        editor.apply();
    }

    /** @return whether analytics may be sent: outside GDPR countries always, else when the player approved it */
    public boolean isAnalyticsAllowed() {
        if (!isGdprCountry()) {
            return true;
        }
        // With no answer stored, analytics are not allowed.
        return getPreferences().getBoolean(KEY_APPROVED_PREFIX + ANALYTICS_PARTNER_ID, false);
    }
}
