/*
 * Hosts one in-app campaign as a FrameLayout child, picked by the campaign's display type. The
 * constructor only stores its inputs, and showMessage must be called to add the child. Floating,
 * sized and Creative Studio children report back to this container through InAppListener, while
 * the Html child gets its own InAppCallback. All of them are forwarded to ContainerListener as
 * opened, hidden or closed events. destroy releases the badge and compact children.
 */
package com.minevel.aiqua.sdk;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import com.minevel.aiqua.sdk.InAppManager.DisplayType;
import com.minevel.aiqua.sdk.inapp.InAppCallback;
import com.minevel.aiqua.sdk.inapp.InAppException;
import com.minevel.aiqua.sdk.inapp.InAppListener;
import com.minevel.aiqua.sdk.inapp.model.CStudioPayload;
import com.minevel.aiqua.sdk.inapp.model.Campaign;
import com.minevel.aiqua.sdk.inapp.ui.BadgeView;
import com.minevel.aiqua.sdk.inapp.ui.CStudioView;
import com.minevel.aiqua.sdk.inapp.ui.CompactView;
import com.minevel.aiqua.sdk.inapp.ui.FloatingView;
import com.minevel.aiqua.sdk.repo.PreferenceRepository;
import com.minevel.common.MinevelLogger;
import com.quantumgraph.qg.R;

public class InAppContainerView extends FrameLayout implements InAppListener {

    private final Context context;

    /**
     * showMessage sets at most one of these four fields, the one that matches messageType.
     */
    CStudioView cStudioView;
    CompactView htmlView;
    BadgeView sizedView;
    FloatingView floatingView;
    private final ContainerListener listener;
    /**
     * Stays null until showMessage runs, so getExpandStatus returns false before then.
     */
    private DisplayType messageType;

    Campaign message;

    InAppContainerView(Context context, Campaign message, ContainerListener listener) {
        super(context);
        this.context = context;
        this.setId(R.id.inapp_container);
        this.listener = listener;
        this.message = message;
    }

    /**
     * For this type, a close hides the container and reports onHidden with success true. The
     * container's own onClose, used by the other types, only calls listener.onClosed without
     * hiding anything.
     */
    private void addHtmlView(boolean isLandscapeOrientation) throws InAppException {
        htmlView = new CompactView(getContext(), this.message, new InAppCallback() {
            @Override
            public void onClose() {
                dismiss(true);
            }

            @Override
            public void onOpen() {
                listener.onOpened(InAppContainerView.this, InAppContainerView.this.message.getNotificationId());
            }
        }, isLandscapeOrientation);
        addView(htmlView);
    }

    private void addSizedView(boolean isLandscapeOrientation) throws InAppException {
        sizedView = new BadgeView(this.context, this.message, this, isLandscapeOrientation);
        addView(sizedView);
    }

    /**
     * An unknown type code throws. ControlGroup returns without adding a child, so the container
     * stays empty. The default branch covers any DisplayType value not listed.
     */
    void showMessage(boolean isLandscapeOrientation) throws Exception {
        messageType = DisplayType.fromCode(this.message.getTypeCode());
        if (messageType == null) {
            throw new Exception("Invalid message type: " + this.message.getTypeCode());
        }
        if (messageType == DisplayType.ControlGroup) {
            return;
        }
        switch (messageType) {
            case Floating: {
                addFloatingView(this.message, isLandscapeOrientation);
                break;
            }
            case Sized: {
                addSizedView(isLandscapeOrientation);
                break;
            }
            case Html: {
                addHtmlView(isLandscapeOrientation);
                break;
            }
            case CreativeStudio: {
                addCStudioView();
                break;
            }
            default: {
                throw new Exception("Invalid message type: " + messageType);
            }
        }
    }

    /**
     * Creative Studio and ControlGroup always give false, because neither has a branch here.
     */
    boolean getExpandStatus() {
        if (messageType == DisplayType.Floating && floatingView != null) {
            return floatingView.getExpanded();
        }
        if (messageType == DisplayType.Sized && sizedView != null) {
            return sizedView.getExpanded();
        }
        if (messageType == DisplayType.Html && htmlView != null) {
            return htmlView.getExpanded();
        }
        return false;
    }
    private void addFloatingView(Campaign message, boolean isLandscapeOrientation) throws InAppException {
        floatingView = new FloatingView(this.context, message, this, isLandscapeOrientation);
        addView(floatingView);
    }

    /**
     * The id, the version and the endpoint stored in PreferenceRepository must all be present.
     * Each missing one throws before any view is created.
     */
    private void addCStudioView() throws Exception {
        CStudioPayload csPayload = this.message.getCStudioPayload();
        if (csPayload == null) {
            throw new Exception("Invalid payload (no cs)");
        }
        if (TextUtils.isEmpty(csPayload.getId())) {
            throw new Exception("Invalid payload (no id)");
        }
        if (TextUtils.isEmpty(csPayload.getVersion())) {
            throw new Exception("Invalid payload (no version)");
        }
        String baseUrl = new PreferenceRepository(this.context).getCreativeStudioEndpoint();
        if (baseUrl == null) throw new Exception("missing_cstudio_endpoint");
        cStudioView = new CStudioView(getContext(), baseUrl, this.message, this);
        addView(cStudioView);
    }

    /**
     * Hides the container first, then reports the campaign id and whether it ended in success.
     */
    private void dismiss(boolean isSuccess) {
        setVisibility(GONE);
        listener.onHidden(this, this.message.getNotificationId(), isSuccess);
    }

    @Override
    public void onError(String errorCode) {
        // A null error code counts as success. Any other code reports failure.
        dismiss(errorCode == null);
    }

    @Override
    public void onClose() {
        listener.onClosed();
    }

    @Override
    public void onPause() {
    }

    /**
     * Only the badge and compact children are cleaned up and cleared. The floating and Creative
     * Studio children are left as they are.
     */
    public void destroy() {
        MinevelLogger.d("destroy");
        if (sizedView != null) {
            sizedView.cleanUp();
            sizedView = null;
        }
        if (htmlView != null) {
            htmlView.cleanUp();
            htmlView = null;
        }
    }

    interface ContainerListener {
        void onOpened(View view, Long campaignId);
        void onHidden(View view, Long campaignId, boolean isSuccess);
        void onClosed();
    }
}
