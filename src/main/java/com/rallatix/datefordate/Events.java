/*
 * Holds the event types sent over greenrobot EventBus between activities and fragments. Each
 * nested class is a static value carrier whose public final fields are set once in its
 * constructor; classes with no fields signal only through their type. Some are posted with
 * postSticky so that subscribers registering later still receive them, and the shown handlers
 * remove such events from the sticky store once they have used them.
 */
package com.rallatix.datefordate;

/**
 * Beware. All Event classes in Fragment should be STATIC.
 */
public class Events {
    //---------------------------Buzz---------------------------
    public static class RefreshBuzzStickyUiEvent {
        /**
         * Set once in the constructor from the tab argument; the class has no other data.
         */
        public final int mTab;

        public RefreshBuzzStickyUiEvent(int tab) {
            mTab = tab;
        }
    }

    //---------------------------Chat---------------------------
    public static class RefreshChatsLoadingProgressStickyUiEvent {
    }

    public static class NoChatsStickyUiEvent {
    }


    public static class RefreshChatsStickyUiEvent {
        public final boolean mRefresh;

        public RefreshChatsStickyUiEvent(boolean refresh) {
            mRefresh = refresh;
        }
    }

    public static class LocationWasUpdatedEvent {
    }

    /**
     * Posted after a badge counter is reset; MainFragmentActivity consumes it and redraws both
     * badges.
     */
    public static class RefreshCounterStickyUiEvent {
    }


    public static class RefreshChatStickyUiEvent {
        public final String mRoomName;

        public RefreshChatStickyUiEvent(String roomName) {
            mRoomName = roomName;
        }
    }


    public static class ProfileClickedEvent {
        public final String mObjectId;

        public ProfileClickedEvent(String objectId) {
            mObjectId = objectId;
        }
    }

    public static class HideDialogStickyUiEvent {
    }

    public static class RetryDialogClickedEvent {
    }

    public static class RefreshDialogClickedEvent {
    }

    public static class FinishActivityStickyUiEvent {
    }

    public static class SetItemStickyUiEvent {
        public final String mButtonTitle;
        public final Class mClickedClass;

        /**
         * @param mClickedClass is event class witch will be posted after click
         */
        public SetItemStickyUiEvent(String mButtonTitle, Class mClickedClass) {
            this.mButtonTitle = mButtonTitle;
            this.mClickedClass = mClickedClass;
        }
    }

    public static class OnSaveClicked {
    }

    public static class OnRefreshClicked {
    }

    public static class OnForwardClicked {
    }

    /**
     * Posted sticky by MainFragmentActivity on every resume.
     */
    public static class SetDrawerInsteadOfUp {
    }

    /**
     * EditShout answers it with its up navigation, while MainFragmentActivity opens or closes the
     * drawer.
     */
    public static class UpArrowClickedEvent {
    }

    public static class SetABUpArrowVisibleStickyUiEvent {
        public final boolean mVisible;

        public SetABUpArrowVisibleStickyUiEvent(boolean visible) {
            mVisible = visible;
        }
    }

    public static class SetABTitleStickyUiEvent {
        public final String mTitle;

        public SetABTitleStickyUiEvent(String title) {
            mTitle = title;
        }
    }

    /**
     * Carries a dialog's title, message and icon resource, plus an optional event class and an
     * auto-hide flag.
     */
    public static class ShowDialogStickyUiEvent {
        public final int mResourceId;
        public final String mMessage;
        public final String mTitle;
        public final boolean mAutoHide;
        public final Class mCallbackEventClass;


        /**
         * The full form lets the caller set the callback event class and the auto-hide flag.
         */
        public ShowDialogStickyUiEvent(String title, String message, int iconResourceId, Class callbackEventClass, boolean autoHide) {
            this.mResourceId = iconResourceId;
            this.mMessage = message;
            this.mTitle = title;
            mCallbackEventClass = callbackEventClass;
            mAutoHide = autoHide;
        }

        /**
         * The short form used by EditShout leaves the callback class null and sets auto-hide to
         * true, so receivers must accept a null callback class.
         */
        public ShowDialogStickyUiEvent(String title, String message, int iconResourceId) {
            this.mResourceId = iconResourceId;
            this.mMessage = message;
            this.mTitle = title;
            mCallbackEventClass = null;
            mAutoHide = true;
        }
    }
}
