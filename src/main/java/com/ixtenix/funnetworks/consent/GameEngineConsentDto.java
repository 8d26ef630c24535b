/*
 * A player's consent entry for one partner: the id and display name are fixed at construction, and
 * only the approval flag can change afterwards, through setApproved.
 */
package com.ixtenix.funnetworks.consent;

/**
 * One partner the player approves or refuses in the consent dialog.
 */
public class GameEngineConsentDto {
    private final String id;
    private final String displayName;
    private boolean approved;

    public GameEngineConsentDto(String id, String displayName, boolean approved) {
        this.id = id;
        this.displayName = displayName;
        this.approved = approved;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean isApproved() {
        return approved;
    }

    public void setApproved(boolean approved) {
        this.approved = approved;
    }
}
