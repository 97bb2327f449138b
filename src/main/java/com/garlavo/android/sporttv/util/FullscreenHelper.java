/*
 * Makes a view fill the screen by climbing from it through its parents. At each level the view is
 * stretched to MATCH_PARENT with its margins cleared, every ancestor also has its padding cleared,
 * and the VISIBLE or INVISIBLE siblings are set to GONE. Each change is recorded in a
 * FullscreenToken so that rollback can restore sizes, margins, padding and sibling visibility.
 * Views implementing FullscreenableLayout also do their own work and get their returned data back
 * on rollback. The token is cleared both at the start of fullscreen and at the end of rollback.
 */
package com.garlavo.android.sporttv.util;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.util.LinkedList;

public class FullscreenHelper {

    /**
     * Implemented by a view that needs its own work to go fullscreen. The object returned by
     * fullscreen is handed back unchanged to rollback.
     */
    public static interface FullscreenableLayout {

        Object fullscreen();

        void rollback(Object data);

    }

    private FullscreenHelper() {
    }

    public static FullscreenToken fullscreen(final View view) {
        return fullscreen(view, null, new FullscreenToken());
    }

    public static FullscreenToken fullscreen(final View view, final FullscreenToken token) {
        return fullscreen(view, null, token);
    }

    public static FullscreenToken fullscreen(final View view, final View except) {
        return fullscreen(view, except, new FullscreenToken());
    }

    /**
     * A token that already holds records is wiped without restoring anything, so calling
     * fullscreen twice on one token before rollback loses the first call's state. The climb stops
     * at the first view whose parent is except, so neither except nor that view's siblings are
     * changed; with a null except it climbs until a parent is not a ViewGroup.
     */
    public static FullscreenToken fullscreen(final View view, final View except, final FullscreenToken token) {
        if (token == null) {
            throw new NullPointerException("Token MUST be specific.");
        }
        else {
            token.destroy();
        }

        // false leaves the target's own padding alone, so only the ancestors have their padding
        // cleared.
        fullscreen(view, except, token, false);

        return token;
    }

    /**
     * Restores in this order: FullscreenableLayout rollbacks first, then size, margins and
     * padding, then sibling visibility. Views that were already GONE were never recorded, so they
     * stay GONE. A null token does nothing.
     */
    public static void rollback(final FullscreenToken token) {
        if (token != null) {
            final LinkedList<FullscreenableToken> fullscreenableTokens = token.fullscreenableTokens;
            if (fullscreenableTokens != null) {
                for (final FullscreenableToken fullscreenableToken : fullscreenableTokens) {
                    fullscreenableToken.fullscreenableLayout.rollback(fullscreenableToken.data);
                }
            }

            final LinkedList<LayoutToken> layoutTokens = token.layoutTokens;
            if (layoutTokens != null) {
                for (final LayoutToken layoutToken : layoutTokens) {
                    // Padding is written back even when the view has lost its layout params; size
                    // and margins are restored only if params are still present.
                    layoutToken.view.setPadding(layoutToken.leftPadding, layoutToken.topPadding, layoutToken.rightPadding, layoutToken.bottomPadding);
                    final ViewGroup.LayoutParams layoutParams = layoutToken.view.getLayoutParams();
                    if (layoutParams != null) {
                        layoutParams.width = layoutToken.width;
                        layoutParams.height = layoutToken.height;
                        if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                            final ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) layoutParams;
                            marginLayoutParams.topMargin = layoutToken.topMargin;
                            marginLayoutParams.leftMargin = layoutToken.leftMargin;
                            marginLayoutParams.rightMargin = layoutToken.rightMargin;
                            marginLayoutParams.bottomMargin = layoutToken.bottomMargin;
                        }
                    }
                }
            }

            final LinkedList<View> visibleTokens = token.visibleTokens;
            if (visibleTokens != null) {
                for (final View view : visibleTokens) {
                    view.setVisibility(View.VISIBLE);
                }
            }

            final LinkedList<View> invisibleTokens = token.invisibleTokens;
            if (invisibleTokens != null) {
                for (final View view : invisibleTokens) {
                    view.setVisibility(View.INVISIBLE);
                }
            }

            token.destroy();
        }
    }

    /**
     * Records and changes the target, then either ends the climb or hides the siblings and
     * recurses into the parent. For example, take a target T inside a LinearLayout L inside a
     * FrameLayout F, with no except view. T becomes MATCH_PARENT and L's other shown children go
     * GONE. Then L becomes MATCH_PARENT with zero padding and F's other shown children go GONE,
     * and so on up the tree.
     */
    private static void fullscreen(final View target, final View except, final FullscreenToken token, boolean processPadding) {
        if (target == null) {
            return;
        }

        // The layout's own fullscreen runs before its params are changed and before its siblings
        // are hidden, and its result is kept for rollback.
        if (target instanceof FullscreenableLayout) {
            final FullscreenableToken fullscreenableToken = new FullscreenableToken((FullscreenableLayout) target);
            fullscreenableToken.data = fullscreenableToken.fullscreenableLayout.fullscreen();
            if (token.fullscreenableTokens == null) {
                token.fullscreenableTokens = new LinkedList<FullscreenableToken>();
            }

            token.fullscreenableTokens.add(fullscreenableToken);
        }

        final ViewGroup.LayoutParams layoutParams = target.getLayoutParams();
        if (layoutParams != null) {
            // A view gets a LayoutToken only if its size, margins or padding needed changing;
            // otherwise nothing is recorded for it.
            LayoutToken layoutToken = processSize(target, layoutParams, null);
            layoutToken = processMargin(target, layoutParams, layoutToken);
            if (processPadding) {
                layoutToken = processPadding(target, layoutToken);
            }

            if (layoutToken != null) {
                if (token.layoutTokens == null) {
                    token.layoutTokens = new LinkedList<LayoutToken>();
                }

                token.layoutTokens.add(layoutToken);
            }
        }

        final ViewParent parent = target.getParent();
        // Reaching except, or a parent that is not a ViewGroup, ends the climb, and only the view
        // where it ends gets requestLayout.
        if (parent == except || !(parent instanceof ViewGroup)) {
            target.requestLayout();
        }
        else {
            // Hide the siblings, then repeat for the parent up to the excepted view.
            final ViewGroup viewGroup = (ViewGroup) parent;
            final int count = viewGroup.getChildCount();
            for (int index = 0; index < count; index++) {
                final View child = viewGroup.getChildAt(index);
                if (child != target) {
                    // VISIBLE and INVISIBLE children go into separate lists so each gets its own
                    // state back; GONE children are skipped.
                    switch (child.getVisibility()) {
                        case View.VISIBLE:
                            child.setVisibility(View.GONE);
                            if (token.visibleTokens == null) {
                                token.visibleTokens = new LinkedList<View>();
                            }

                            token.visibleTokens.add(child);
                            break;
                        case View.INVISIBLE:
                            child.setVisibility(View.GONE);
                            if (token.invisibleTokens == null) {
                                token.invisibleTokens = new LinkedList<View>();
                            }

                            token.invisibleTokens.add(child);
                            break;
                    }
                }
            }

            // The parent is processed with padding handling on, so its padding is cleared, while
            // the original target's padding is not.
            fullscreen(viewGroup, except, token, true);
        }
    }

    private static LayoutToken processSize(final View view, final ViewGroup.LayoutParams layoutParams, final LayoutToken layoutToken) {
        final int width = layoutParams.width;
        final int height = layoutParams.height;
        LayoutToken token = layoutToken;
        // A record is made only when width or height is not already MATCH_PARENT. For example,
        // with width MATCH_PARENT and height 200, both values are stored and rollback sets the
        // height back to 200.
        if (width != ViewGroup.LayoutParams.MATCH_PARENT || height != ViewGroup.LayoutParams.MATCH_PARENT) {
            if (token == null) {
                token = new LayoutToken(view);
            }

            token.width = width;
            token.height = height;
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        }

        return token;
    }

    private static LayoutToken processMargin(final View view, final ViewGroup.LayoutParams layoutParams, final LayoutToken layoutToken) {
        LayoutToken token = layoutToken;
        if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
            final ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) layoutParams;
            final int topMargin = marginLayoutParams.topMargin;
            final int leftMargin = marginLayoutParams.leftMargin;
            final int rightMargin = marginLayoutParams.rightMargin;
            final int bottomMargin = marginLayoutParams.bottomMargin;
            // Params without margins, or margins that are all zero, leave the token exactly as it
            // was passed in.
            if (topMargin != 0 || leftMargin != 0 || rightMargin != 0 || bottomMargin != 0) {
                if (token == null) {
                    token = new LayoutToken(view);
                }

                token.topMargin = topMargin;
                token.leftMargin = leftMargin;
                token.rightMargin = rightMargin;
                token.bottomMargin = bottomMargin;
                marginLayoutParams.topMargin = 0;
                marginLayoutParams.leftMargin = 0;
                marginLayoutParams.rightMargin = 0;
                marginLayoutParams.bottomMargin = 0;
            }
        }

        return token;
    }

    private static LayoutToken processPadding(final View view, final LayoutToken layoutToken) {
        final int topPadding = view.getPaddingTop();
        final int leftPadding = view.getPaddingLeft();
        final int rightPadding = view.getPaddingRight();
        final int bottomPadding = view.getPaddingBottom();
        LayoutToken token = layoutToken;
        if (topPadding != 0 || leftPadding != 0 || rightPadding != 0 || bottomPadding != 0) {
            if (token == null) {
                token = new LayoutToken(view);
            }

            token.topPadding = topPadding;
            token.leftPadding = leftPadding;
            token.rightPadding = rightPadding;
            token.bottomPadding = bottomPadding;
            view.setPadding(0, 0, 0, 0);
        }

        return token;
    }

    /**
     * The four lists are created only when first needed, so any of them may be null, and rollback
     * checks each one.
     */
    public static class FullscreenToken {

        private LinkedList<LayoutToken> layoutTokens;

        private LinkedList<FullscreenableToken> fullscreenableTokens;

        private LinkedList<View> visibleTokens;

        private LinkedList<View> invisibleTokens;

        /**
         * Drops the records without restoring anything, so the views stay in their fullscreen
         * state.
         */
        public static void destroy(final FullscreenToken token) {
            if (token != null) {
                token.destroy();
            }
        }

        private void destroy() {
            layoutTokens = null;
            visibleTokens = null;
            invisibleTokens = null;
            fullscreenableTokens = null;
        }

    }

    /**
     * Pairs a FullscreenableLayout with the object its fullscreen returned, so rollback can pass
     * that object back.
     */
    private static class FullscreenableToken {

        public final FullscreenableLayout fullscreenableLayout;

        public Object data;

        public FullscreenableToken(final FullscreenableLayout fullscreenableLayout) {
            this.fullscreenableLayout = fullscreenableLayout;
        }

    }

    /**
     * Width and height default to MATCH_PARENT. A token created only for margins or padding
     * therefore restores MATCH_PARENT, which was the view's size in that case.
     */
    private static class LayoutToken {

        public final View view;

        public int width;

        public int height;

        public int topPadding;

        public int leftPadding;

        public int rightPadding;

        public int bottomPadding;

        public int topMargin;

        public int leftMargin;

        public int rightMargin;

        public int bottomMargin;

        public LayoutToken(final View view) {
            this.view = view;
            // A view whose padding is not cleared gets its own padding back on rollback.
            topPadding = view.getPaddingTop();
            leftPadding = view.getPaddingLeft();
            rightPadding = view.getPaddingRight();
            bottomPadding = view.getPaddingBottom();

            width = ViewGroup.LayoutParams.MATCH_PARENT;
            height = ViewGroup.LayoutParams.MATCH_PARENT;
        }

    }

}
