package co.fenlafen.android.bounty;

import static co.fenlafen.android.bounty.BountyActionButton.ActionStyle.BUTTON;
import static co.fenlafen.android.bounty.BountyActionButton.ActionStyle.BUTTON_TWO_LINES;
import static co.fenlafen.android.bounty.BountyActionButton.ActionStyle.TEXT;

/**
 * The actions a post offers, each with the style its control is drawn in: buttons for the
 * actions that change the post, icon and text for the counters and quick actions.
 */
public enum BountyAction {
    INTERESTED(BUTTON), NOT_INTERESTED(BUTTON), ONIT(BUTTON), MESSAGE(BUTTON),
    PAUSE(BUTTON), RESUME(BUTTON), EDIT(BUTTON), EDIT_BUNDLE(BUTTON), REORDER(BUTTON),
    PUBLISH(BUTTON), SCHEDULE(BUTTON), ADD_QUESTION(BUTTON_TWO_LINES), ADD_SUCCESS_MESSAGE(BUTTON_TWO_LINES),
    GAIN_INSIGHTS(BUTTON_TWO_LINES), CLOSE(BUTTON), RECOMMEND(TEXT), BOOKMARK(TEXT), COMMENT(TEXT),
    LIKE(TEXT), RATE(TEXT), ROLEPLAY(TEXT), CHAT(TEXT), REPLY(BUTTON), RESPOND(TEXT), DELETE(BUTTON),
    PAY(BUTTON), POST(BUTTON), POST_REBOUNTY(BUTTON), SHARE(TEXT), REBOUNTY(TEXT), SEND_RESUME(TEXT);

    private final int actionStyle;

    BountyAction(@BountyActionButton.ActionStyle int actionStyle) {
        this.actionStyle = actionStyle;
    }

    public int getActionStyle() {
        return actionStyle;
    }
}
