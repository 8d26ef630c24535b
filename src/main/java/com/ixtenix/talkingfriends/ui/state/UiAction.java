package com.ixtenix.talkingfriends.ui.state;

/**
 * Marker of the actions a {@link UiState} handles (each view's actions are an enum implementing it).
 */
public interface UiAction {
}
