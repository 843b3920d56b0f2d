/*
 * Draws a chat message bubble behind a text label, a timestamp, an optional round icon and an
 * optional attachment thumbnail, all configured from a Field. The constructor builds the child
 * views and paints. onMeasure caches the view size and sets the starting bubble frame. show() then
 * moves the frame edges (left, right, bottom) to their final values, either by animation or in one
 * step. Each change of those edges rebuilds bubblePath, which onDraw paints. While in placeholder
 * mode, a looping animator moves three dots inside the bubble; show() stops it. setField swaps in
 * new data and makes the bubble colour blend toward the new field's colour.
 */
package com.gardafen.members.sdk.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.ViewCompat;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.api.GardafenAPI;
import com.gardafen.members.sdk.controllers.ChatViewController;
import com.gardafen.members.sdk.controllers.IFieldControllerActions;
import com.gardafen.members.sdk.controllers.MessageRoomViewController;
import com.gardafen.members.sdk.controllers.shared.NavigationController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.data.message.ChatParticipant;
import com.gardafen.members.sdk.ui.UIFactory;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.TDFonts;
import com.gardafen.members.sdk.utils.imageloader.OnFailListener;
import com.gardafen.members.sdk.views.chat.MessageBubbleAccessibilityDelegate;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

public class ChatBubble extends FrameLayout implements FieldValueHandler {

    public static String TYPE = "chatBubble";

    /**
     * Which side the bubble sits on, chosen from the field params. It drives which corners of the
     * path are rounded, the label margins and gravity, and where the timestamp goes.
     */
    enum BubblePos {
        ChatBubbleRight,
        ChatBubbleLeft,
        ChatBubbleCenter
    }

    /**
     * Builds the bubble and inserts it into rootView at atIndex. Only when the root is a
     * ConstraintLayout are the field's own layout params also applied. The method returns true in
     * every case.
     */
    public static boolean create(@NonNull MainActivity context, @NonNull ViewGroup rootView, @NonNull Field field, int atIndex, @NonNull IFieldControllerActions controller) {
        ChatBubble chatBubble = new ChatBubble(context, field, controller);
        UIFactory.Helpers.addToRootView(chatBubble, rootView, atIndex);

        if (rootView instanceof ConstraintLayout) {
            UIFactory.Helpers.applyFieldLayoutParams(context, field);
        }

        return true;
    }

    private MainActivity context;
    private Field field;
    private IFieldControllerActions controller;
    protected TextView label;
    protected TextView timeStampLabel;
    protected WebImageView icon;
    private WebImageView thumbnail;
    /**
     * Stays null until setField runs. Once set, the show animation blends from bubbleColor toward
     * this colour, and the final state paints with it.
     */
    private Integer transitionToColor;

    protected LinearLayout.LayoutParams layoutParams;
    protected FrameLayout.LayoutParams iconLayoutParams;
    protected FrameLayout.LayoutParams labelLayoutParams;
    protected FrameLayout.LayoutParams timestampLabelLayoutParams;
    private ValueAnimator placeholderAnim;
    /**
     * Start and end pixel values for the show animation. placeholderAnimPhase is the 0..1 fraction
     * of the current cycle of the looping dot animation.
     */
    private float bottomStart, bottomEnd, leftStart, leftEnd, rightStart, rightEnd, placeholderAnimPhase;
    /**
     * The current frame edges read by setBubblePath and drawPlaceholderCircles. The top edge is
     * the separate field top, which onMeasure resets to 0.
     */
    private float bottom, left, right;
    private boolean isPlaceholder;
    public boolean alignWithPlaceholder;
    private boolean showAnimFinished;
    /**
     * 0 means no icon source was found, and setIconAlpha then removes the icon view. Any nonzero
     * value keeps the icon and fades it in.
     */
    protected int iconResourceId;
    /**
     * width and height cache the last measured size, so onMeasure recomputes geometry only when
     * the size changes.
     */
    private int iconSize, iconMargin, bubbleColor, textColor, width, height, minBubbleWidth;
    private int marginLabel, marginH, sideMargin;
    private int minHeight, radius;
    private float strokeWidth, top;

    /**
     * Placeholder dot sizes in pixels. At density 2 the radius is 7.5px, the gap between dot
     * centres is 22px and the highest bounce is 8px.
     */
    private float placeholderCircleRadius = 3.75F * ApiInstance.density;
    private float placeholderCircleSpacing = 11.0f * ApiInstance.density;
    private float placeholderCircleVOffset = 4.0F * ApiInstance.density;

    /**
     * Ensures startPlaceholderAnim builds and starts the animator once per view.
     */
    private boolean placeholderAnimStarted;

    private Path bubblePath = new Path();
    private Paint bubblePaint = new Paint();
    private Paint placeholderCirclePaint = new Paint();
    private AnticipateOvershootInterpolator placeholderCirclesInterpolator = new AnticipateOvershootInterpolator();

    private BubblePos bubblePos;
    protected MessageBubbleAccessibilityDelegate messageBubbleAccessibilityDelegate;

    /**
     * The order of steps matters here. bubblePos must be set before getBubbleColor, which picks
     * its fallback key by side. The margin fields must be set before the label and timestamp read
     * them. setIcon fills iconSize and iconMargin, which the label margins use. The label must
     * exist before the thumbnail copies its layout params.
     */
    public ChatBubble(@NonNull MainActivity context, @NonNull Field field, @NonNull IFieldControllerActions controller) {
        super(context);

        // FrameLayout skips onDraw by default; without this line the bubble path would never be
        // painted.
        setWillNotDraw(false);

        this.context = context;
        this.field = field;
        this.controller = controller;
        setPositionFromField();

        bubbleColor = getBubbleColor();
        strokeWidth = (float)Math.round(1.5F * ApiInstance.density);
        sideMargin = getSideMargin();

        minBubbleWidth = Math.round(80 * ApiInstance.density);
        marginLabel = getMarginLabel();
        marginH = getMarginH();

        bubblePaint.setAntiAlias(true);
        bubblePaint.setColor(bubbleColor);

        // With the outline option the bubble is stroked with rounded caps and joins instead of
        // filled.
        if (field.params.contains("TDFieldOptionOutline")) {
            bubblePaint.setStyle(Paint.Style.STROKE);
            bubblePaint.setStrokeCap(Paint.Cap.ROUND);
            bubblePaint.setStrokeJoin(Paint.Join.ROUND);
            bubblePaint.setStrokeWidth(strokeWidth);
        }

        placeholderCirclePaint.setAntiAlias(true);
        // Red is only the default dot colour until setPlaceholder sets the real one.
        placeholderCirclePaint.setColor(Color.RED);


        // minHeight is where the bottom edge starts in the show animation. It is also the
        // collapsed bottom for controller-managed bubbles before show.
        minHeight = Math.round(40 * ApiInstance.density);

        radius = getCornerRadius();

        setIcon();
        setLabel();
        setTimestampLabel();
        setPreviewThumbnail();

        layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        applyLayoutParams();

        field.view = this;
        setUpAccessibility();
    }

    /**
     * Refreshes the label text and colour, timestamp, side and icon from the new field.
     * bubbleColor itself is kept, so the new field colour arrives through transitionToColor on the
     * next show.
     */
    public void setField(Field field) {
        this.field = field;
        transitionToColor = ColorUtils.colorForColorString(context, field.color);

        setPositionFromField();
        setLabelFieldValues();
        setTimestampLabelValues();
        setIconResource(field);
    }

    /**
     * If the icon was removed, setIcon rebuilds and re-adds it. It calls back here with icon
     * non-null, so the call goes on to the string overload.
     */
    private void setIconResource(Field field) {
        if (icon == null) {
            // The icon view was dropped earlier, so build it again for the new field.
            setIcon();
            return;
        }
        setIconResource(field.image);
    }

    /**
     * A value containing "http" is loaded as a remote image. Anything else is looked up as a
     * drawable name. A lookup result of 0 leaves the icon empty and later causes setIconAlpha to
     * drop it.
     */
    protected void setIconResource(String str) {
        if (str.contains("http")) {
            loadImage(str, null);
            return;
        }

        // check to see if we have the graphic in the drawable resource folder
        int res = Misc.getImageResourceId(context, str);
        iconResourceId = res;
        if (iconResourceId != 0)
            icon.loadStaticImage(res);
    }

    public void loadImage(String urlString, @Nullable OnFailListener failListener) {
        loadImage(urlString, failListener, true);
    }

    /**
     * iconResourceId is set to 1 as soon as the load is requested, before its result is known, so
     * setIconAlpha keeps and fades in the icon.
     */
    public void loadImage(String urlString, @Nullable OnFailListener failListener, boolean isPublic) {
        icon.loadImageWithUrl(urlString, failListener, isPublic);
        iconResourceId = 1;
    }

    public boolean isPlaceholder() {
        return isPlaceholder;
    }

    /**
     * Formats the current time with getTimestampPattern and lowercases it. For example, "h:mma" at
     * 3:05 PM gives "3:05pm". The same text goes to the label and the accessibility delegate.
     */
    public void setCurrentTimestamp() {
        DateTime currentTime = new DateTime();
        String datePattern = getTimestampPattern();
        String formattedDate = currentTime.toString(DateTimeFormat.forPattern(datePattern)).toLowerCase();
        timeStampLabel.setText(formattedDate);
        messageBubbleAccessibilityDelegate.setTimestamp(formattedDate);
    }

    /**
     * A null colour string restores the label's own textColor.
     */
    public void setTimestampTextColor(String colorString){
        if (colorString != null) {
            int timestampTextColor = ColorUtils.colorForColorString(context, colorString);
            timeStampLabel.setTextColor(timestampTextColor);
        } else {
            timeStampLabel.setTextColor(textColor);
        }
    }

    /**
     * Only sets the flag and the dot colour. The looping animation itself starts from onMeasure
     * when the size changes before show has finished.
     */
    public void setPlaceholder(String placeholderColorHex) {
        isPlaceholder = true;
        placeholderCirclePaint.setColor(ColorUtils.colorForColorString(context, placeholderColorHex));
    }

    /**
     * The participant name comes from the field data key "participant" and stays empty when the
     * key is missing or the value is null.
     */
    private void setUpAccessibility() {
        this.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        String participantName = "";
        if (this.field.data.containsKey("participant")) {
            ChatParticipant currentUser = (ChatParticipant) this.field.data.get("participant");
            if (currentUser != null)
                participantName = currentUser.getName();
        }
        messageBubbleAccessibilityDelegate = new MessageBubbleAccessibilityDelegate(this, this.field.text, participantName, 0, null);
        ViewCompat.setAccessibilityDelegate(this, messageBubbleAccessibilityDelegate);
    }

    /**
     * Padding values are scaled by density, but field.topMargin is added to the top as is. For
     * example, at density 2, padding.top 5 with topMargin 10 gives 20px.
     */
    private void applyLayoutParams() {
        if ((field != null) && (layoutParams != null)) {
            int baseMargin = getField().topMargin;
            layoutParams.setMargins(
                    Math.round(getField().padding.left * ApiInstance.density), 
                    Math.round(getField().padding.top * ApiInstance.density) + baseMargin, 
                    Math.round(getField().padding.right * ApiInstance.density), 
                    Math.round(getField().padding.bottom * ApiInstance.density));
            setLayoutParams(layoutParams);
        }
    }

    /**
     * The icon starts fully transparent and fades in with the label during show. It sits at the
     * bottom with a 27.5dp bottom margin.
     */
    private void setIcon() {
        icon = new WebImageView(context, field);
        icon.setAlpha(0f);
        iconSize = getIconSize();
        iconMargin = getIconMargin();
        icon.setSize(iconSize, iconSize);
        icon.isCircleShape = true;
        setIconResource(field);

        iconLayoutParams = new FrameLayout.LayoutParams(iconSize, iconSize);
        iconLayoutParams.gravity = Gravity.BOTTOM;
        iconLayoutParams.leftMargin = iconMargin;
        iconLayoutParams.bottomMargin = Math.round(27.5F * ApiInstance.density);

        icon.setLayoutParams(iconLayoutParams);
        addView(icon);
    }

    /**
     * Added only when the field data holds a String under "attachment_thumbnail". A separate
     * webImage field is built whose image URL is the API base URL plus that string. Its click
     * passes the bubble field's action and this new field to the controller.
     */
    private void setPreviewThumbnail() {
        Object attachmentThumbnail = Misc.fieldDataObject(field, "attachment_thumbnail");
        if (attachmentThumbnail instanceof String) {
            Field fileField = new Field();
            fileField.type = "webImage";
            fileField.text = "{100,100}";
            fileField.params.add("TDFieldOptionIsPublicUrl");
            fileField.padding = new Padding("{0,10,10,10}");
            fileField.image = GardafenAPI.tasBaseUrl + attachmentThumbnail;
            fileField.action = field.action;
            fileField.clickActionListener = view -> controller.handleAction(field.action, fileField);
            thumbnail = new WebImageView(context, fileField);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(labelLayoutParams);
            // Triples the copied label top margin: at density 2, 36px becomes 108px.
            // getBubbleFrameBottom adds the same tripled amount when sizing the bubble.
            layoutParams.topMargin = layoutParams.topMargin * 3;
            layoutParams.height = thumbnail.getLayoutParams().height;
            layoutParams.width = thumbnail.getLayoutParams().width;
            thumbnail.setLayoutParams(layoutParams);
            addView(thumbnail);
        }
    }

    /**
     * The field's own colour wins. Otherwise, left bubbles use the screen's
     * remote_user_bubble_color and right or centre bubbles use user_bubble_color. A non-String
     * screen value is ignored.
     */
    private int getBubbleColor() {
        String colorStr = field.color;
        if (colorStr == null || colorStr.isEmpty()) {

            // if we don't have a color for this view, then grab the color from the wrapper
            Object obj;

            if (bubblePos == BubblePos.ChatBubbleLeft)
                obj = Misc.screenDataObject(controller.getScreen(), "remote_user_bubble_color");
            else
                obj = Misc.screenDataObject(controller.getScreen(), "user_bubble_color");

            if (obj instanceof String) {
                colorStr = (String) obj;
            }
        }

        int color = ColorUtils.colorForColorString(context, colorStr);
        return color;
    }

    /**
     * Same fallback as getBubbleColor, but with the remote_user_label_color and user_label_color
     * screen keys.
     */
    private int getTextColor() {
        String colorStr = field.textColor;
        if (colorStr == null || colorStr.isEmpty()) {

            // if we don't have a color for this view, then grab the color from the wrapper
            Object obj;

            if (bubblePos == BubblePos.ChatBubbleLeft)
                obj = Misc.screenDataObject(controller.getScreen(), "remote_user_label_color");
            else
                obj = Misc.screenDataObject(controller.getScreen(), "user_label_color");

            if (obj instanceof String) {
                colorStr = (String) obj;
            }
        }

        int color = ColorUtils.colorForColorString(context, colorStr);
        return color;
    }

    /**
     * These static helpers turn fixed dp sizes into pixels with Math.round. For example, at
     * density 2.625, 20dp is 52.5 and becomes 53px.
     */
    public static int getMarginH() {
        return Math.round(20 * ApiInstance.density);
    }

    public static int getCornerRadius() {
        return Math.round(18 * ApiInstance.density);
    }

    public static int getIconSize() {
        return Math.round(35 * ApiInstance.density);
    }

    public static int getIconMargin() {
        return Math.round(15 * ApiInstance.density);
    }

    public static int getSideMargin() {
        return Math.round(50 * ApiInstance.density);
    }

    public static int getMarginLabel() {
        return Math.round(18 * ApiInstance.density);
    }

    public static int getTimestampVerticalLabel() {
        return Math.round(8 * ApiInstance.density);
    }

    /**
     * A hook for subclasses; setTimestampLabelPosition reads it for the timestamp margins.
     */
    protected int getTimestampLabelMargin() {
        return marginLabel;
    }

    /**
     * If a field carries both options, Right wins over Center. With neither, the bubble sits left.
     */
    private void setPositionFromField() {
        if (field.params.contains("TDFieldOptionRight")) {
            bubblePos = BubblePos.ChatBubbleRight;

        } else if (field.params.contains("TDFieldOptionCenter")) {
            bubblePos = BubblePos.ChatBubbleCenter;

        } else {
            bubblePos = BubblePos.ChatBubbleLeft;

        }
    }

    /**
     * Stops the placeholder dots first. If the activity is resumed, the frame moves over 400ms
     * with deceleration, and the callback runs when the animation ends. Otherwise nothing moves
     * until the label has a nonzero laid-out width. At that point the final frame is applied at
     * once, the callback runs, and the listener removes itself. The callback may be null.
     */
    public void show(Runnable hideKeyboardRunnable) {
        stopPlaceholderAnim();

        if (MainActivity.isMainActResumed) {
            setPositionValues();
            // The animated value runs 0..100 and is used as a percentage. The animated fraction
            // runs 0..1 and drives the colour blend.
            ValueAnimator anim = ValueAnimator.ofFloat(0.0F, 100.0F);
            anim.setDuration(400L);
            anim.setInterpolator(new DecelerateInterpolator());
            anim.addUpdateListener(a -> {
                setAnimatedSizeValues((float) a.getAnimatedValue(), a.getAnimatedFraction());
            });

            anim.start();

            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    postShowAnimTask(hideKeyboardRunnable);
                }
            });

        } else {
            label.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    if (label.getMeasuredWidth() != 0) {
                        // label has a width, so use it to set the canvas values
                        setPositionValues();
                        setFinalSizeValues();
                        postShowAnimTask(hideKeyboardRunnable);
                        label.removeOnLayoutChangeListener(this);
                    }
                }
            });

        }
    }

    /**
     * End edges come from the label's measured size. Placeholder-aligned bubbles start from the
     * placeholder frame. Others start minBubbleWidth wide, centred on the final frame. The bottom
     * always grows from minHeight, and the timestamp is placed against the final left edge.
     */
    private void setPositionValues() {
        leftEnd = getBubbleFrameLeft();
        rightEnd = getBubbleFrameRight();

        if (isPlaceholder || alignWithPlaceholder) {
            leftStart = getPlaceholderBubbleFrameLeft();
            rightStart = getPlaceholderBubbleFrameRight();

        } else {
            leftStart = getInitFrame().first;
            rightStart = getInitFrame().second;
        }

        bottomStart = minHeight;
        bottomEnd = getBubbleFrameBottom();

        setTimestampLabelPosition(leftEnd);
    }

    /**
     * Once this flag is set, later onMeasure calls only cache the size and no longer reset the
     * bubble geometry.
     */
    private void postShowAnimTask(Runnable hideKeyboardRunnable) {
        showAnimFinished = true;
        if (hideKeyboardRunnable != null)
            hideKeyboardRunnable.run();

    }

    /**
     * Jumps straight to the end state: final edges, full path, fully visible children and, if set,
     * the target colour.
     */
    private void setFinalSizeValues() {
        left = leftEnd;
        right = rightEnd;
        bottom = bottomEnd;

        setBubblePath(100.0F);
        label.setAlpha(1);
        timeStampLabel.setAlpha(1);
        setIconAlpha(1.0F);
        if (transitionToColor != null)
            bubblePaint.setColor(transitionToColor);
        invalidate();
    }

    /**
     * The children stay hidden until the value reaches 80, then fade in linearly over the last 20.
     * For example, a value of 90 gives (10 × 5) / 100 = 0.5 alpha, and 100 gives 1.
     */
    private void setAnimatedSizeValues(float value, float fraction) {
        left = NavigationController.getInterpolatedValue(leftStart, leftEnd, value);
        right = NavigationController.getInterpolatedValue(rightStart, rightEnd, value);
        bottom = NavigationController.getInterpolatedValue(bottomStart, bottomEnd, value);

        setBubblePath(fraction * 100.0F);

        if (value < 80.0F) {
            label.setAlpha(0);
            timeStampLabel.setAlpha(0);
            setIconAlpha(0.0F);

        } else {
            float newAlpha = (value - 80.0F) * (100.0F / 20.0F) / 100.0F;
            label.setAlpha(newAlpha);
            timeStampLabel.setAlpha(newAlpha);
            setIconAlpha(newAlpha);
        }

        if (transitionToColor != null) {
            // Caps the fraction at 1 so the blend cannot pass the target colour.
            if (fraction >  1) fraction = 1;
            int blended = ColorUtils.blendColor(bubbleColor, transitionToColor, fraction);
            bubblePaint.setColor(blended);
        }

        invalidate();
    }

    /**
     * For left bubbles the timestamp follows the bubble's left edge. For example, left 130px plus
     * a 36px margin gives a left margin of 166. On other sides it gets a right margin of label
     * margin plus marginH. These params are the ones the label already holds, so requestLayout
     * applies them.
     */
    private void setTimestampLabelPosition(float left) {
        if (bubblePos == BubblePos.ChatBubbleLeft) {
            timestampLabelLayoutParams.leftMargin = Math.round(left) + getTimestampLabelMargin();
        } else {
            int baseMargin = getTimestampLabelMargin();
            timestampLabelLayoutParams.rightMargin = baseMargin + marginH;
        }
        timeStampLabel.requestLayout();
    }

    /**
     * When no icon source was found (iconResourceId is 0), the first call removes the icon view
     * and nulls it. Later calls then return early until setField builds the icon again.
     */
    private void setIconAlpha(float alpha) {
        // The icon can be null here after this method removed it, until setField rebuilds it.
        if (this.icon == null)
            return;

        if (iconResourceId != 0)
            icon.setAlpha(alpha);
        else {
            removeView(icon);
            icon = null;
        }
    }

    /**
     * Paints the path first, so the placeholder dots are drawn on top of the bubble.
     */
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(bubblePath, bubblePaint);
        if (isPlaceholder) drawPlaceholderCircles(canvas);
    }

    /**
     * The three dots are centred in the current frame. The middle and right dots run 0.1 and 0.2
     * of a cycle ahead, wrapped into 0..1. For example, at phase 0.95 they use 0.05 and 0.15.
     * AnticipateOvershoot makes each dot dip, then rise above its full lift.
     */
    private void drawPlaceholderCircles(Canvas canvas) {
        float centerOffsetH = (right - left) / 2.0f;
        float centerOffsetV = (bottom - top) / 2.0f;
        float startX =  left + centerOffsetH;
        float startY =  top + centerOffsetV;
        float phase1 = placeholderAnimPhase + 0.1f;
        if (phase1 > 1) phase1 = phase1 - 1.0f;
        float phase2 = placeholderAnimPhase + 0.2f;
        if (phase2 > 1) phase2 = phase2 - 1.0f;

        float cY1 = startY - placeholderCirclesInterpolator.getInterpolation(placeholderAnimPhase) * placeholderCircleVOffset;
        float cY2 = startY - placeholderCirclesInterpolator.getInterpolation(phase1) * placeholderCircleVOffset;
        float cY3 = startY - placeholderCirclesInterpolator.getInterpolation(phase2) * placeholderCircleVOffset;

        canvas.drawCircle(startX - placeholderCircleSpacing, cY1, placeholderCircleRadius, placeholderCirclePaint);
        canvas.drawCircle(startX, cY2, placeholderCircleRadius, placeholderCirclePaint);
        canvas.drawCircle(startX + placeholderCircleSpacing, cY3, placeholderCircleRadius, placeholderCirclePaint);
    }

    /**
     * Centres a minBubbleWidth-wide frame on the final frame. For example, final edges 100..500
     * with a 160px minimum give 220..380.
     */
    private Pair<Float, Float> getInitFrame() {
        float bubbleLeft = getBubbleFrameLeft();
        float bubbleRight = getBubbleFrameRight();

        float originX = bubbleLeft + (bubbleRight - bubbleLeft)/2.0f;
        float leftFinal = originX - minBubbleWidth/2.0f;
        float rightFinal = originX + minBubbleWidth/2.0f;
        return new Pair<>(leftFinal, rightFinal);
    }

    private float getPlaceholderBubbleFrameLeft() {
        return getBubbleFrameLeft();}

    /**
     * Right bubbles keep their right edge and extend left far enough for the label plus its right
     * margin plus marginLabel, but never less than minBubbleWidth. For example, at density 2 with
     * width 1000 and a 300px label: 300 + 76 + 36 = 412, so left is 588. Other bubbles start just
     * after the icon and its two margins.
     */
    private float getBubbleFrameLeft() {
        if (bubblePos == BubblePos.ChatBubbleRight) {
            return width - Math.max(minBubbleWidth, label.getMeasuredWidth() + labelLayoutParams.rightMargin + marginLabel);
        }

        return iconSize + iconMargin + iconMargin;
    }

    /**
     * A left placeholder is exactly minBubbleWidth wide. Other sides stretch to width minus
     * marginH. The left edge is the normal one, so a right placeholder still depends on the
     * label's width.
     */
    private float getPlaceholderBubbleFrameRight() {
        if (bubblePos == BubblePos.ChatBubbleLeft) {
            return getPlaceholderBubbleFrameLeft() + minBubbleWidth;
        }

        return width - marginH;
    }

    /**
     * The bottom is the label's top margin plus its height plus its 30dp bottom margin. For
     * example, at density 2 that is 36 + 80 + 60 = 176. A 200px thumbnail adds 200 + 108, giving
     * 484.
     */
    protected float getBubbleFrameBottom() {
        float yOffset;
        yOffset = labelLayoutParams.topMargin + label.getMeasuredHeight() + labelLayoutParams.bottomMargin;
        if (thumbnail != null)
           yOffset += thumbnail.getMeasuredHeight() +  labelLayoutParams.topMargin * 3;
        return yOffset;
    }

    /**
     * A left bubble's right edge is the largest of: the icon area plus minBubbleWidth, the label
     * width plus left margin plus marginLabel, and the same sum for the thumbnail. The label's
     * left margin already includes the icon area. Other sides end at width minus marginH.
     */
    private float getBubbleFrameRight() {
        if (bubblePos == BubblePos.ChatBubbleLeft) {
            float right = iconSize + iconMargin + iconMargin + minBubbleWidth;
            int min = Math.max(Math.round(right), label.getMeasuredWidth() + labelLayoutParams.leftMargin + marginLabel);
            if (thumbnail != null){
                min = Math.max (min, thumbnail.getMeasuredWidth() + labelLayoutParams.leftMargin + marginLabel);
            }
            return min;
        }

        return width - marginH;
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Geometry is recomputed when the measured width or height differs from the cached
        // values.
        if (width != getMeasuredWidth() || height != getMeasuredHeight()) {
            width = getMeasuredWidth();
            height = getMeasuredHeight();

            // After show has finished, a resize only updates the cached size.
            if (showAnimFinished) return;

            top = 0.0F;
            if (isPlaceholder || alignWithPlaceholder) {
                left = getPlaceholderBubbleFrameLeft();
                right = getPlaceholderBubbleFrameRight();
                startPlaceholderAnim();

            } else {
                left = getInitFrame().first;
                right = getInitFrame().second;

                // Bubbles outside the chat and message-room controllers are put into their final
                // state during measure, without waiting for show.
                if (!isManagedByController()) {
                    setPositionValues();
                    setFinalSizeValues();
                }
            }

            // Controller-managed bubbles stay collapsed at minHeight until show grows them.
            if (isManagedByController()) {
                bottom = minHeight;
                setBubblePath(0.0F);
            }
        }
    }

    private boolean isManagedByController() {
        return (controller instanceof ChatViewController) || (controller instanceof MessageRoomViewController);
    }

    /**
     * Clearing the flag also stops onDraw from drawing dots and stops onAttachedToWindow from
     * restarting them.
     */
    private void stopPlaceholderAnim() {
        isPlaceholder = false;
        if (placeholderAnim != null && placeholderAnim.isRunning())
            placeholderAnim.cancel();
    }

    /**
     * A linear 1.25s loop that repeats forever. Each frame stores the 0..1 fraction as the dot
     * phase and redraws.
     */
    private void startPlaceholderAnim() {
        if (placeholderAnimStarted) return;
        placeholderAnimStarted = true;
        placeholderAnim = ValueAnimator.ofFloat(0.0F, 100.0F);
        placeholderAnim.setDuration(1250L);
        placeholderAnim.setRepeatMode(ValueAnimator.RESTART);
        placeholderAnim.setRepeatCount(ValueAnimator.INFINITE);
        placeholderAnim.setInterpolator(new LinearInterpolator());

        placeholderAnim.addUpdateListener(a -> {
            placeholderAnimPhase = a.getAnimatedFraction();
            invalidate();
        });

        placeholderAnim.start();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A placeholder that is reattached restarts its dots. Detaching cancels the animator so it
        // stops calling invalidate on an unattached view.
        if (isPlaceholder && placeholderAnim != null && !placeholderAnim.isStarted())
            placeholderAnim.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (placeholderAnim != null)
            placeholderAnim.cancel();
        super.onDetachedFromWindow();
    }

    /**
     * Starts on the top edge just before the top-right corner and rounds corners with cubic curves
     * whose control points sit radius/1.75 in from each corner; at density 2 that is 36 / 1.75 ≈
     * 20.6px. The bottom-right corner is rounded only for left bubbles, and the bottom-left only
     * for right bubbles.
     */
    private void setBubblePath(float animPercent) {
        bubblePath.reset();

        bubblePath.moveTo(right - radius, top);
        float bezCtrlPontOffset = (float)radius/1.75F;
        bubblePath.cubicTo(right - radius + bezCtrlPontOffset,  top, right, radius + top - bezCtrlPontOffset, right, top + radius);

        if (bubblePos == BubblePos.ChatBubbleLeft) {
            bubblePath.lineTo(right, bottom  - radius);
            bubblePath.cubicTo(right, bottom - radius + bezCtrlPontOffset, right - radius + bezCtrlPontOffset, bottom, right - radius, bottom);
        } else {
            bubblePath.lineTo(right, bottom);
        }

        if (bubblePos == BubblePos.ChatBubbleRight) {
            bubblePath.lineTo(left + radius, bottom);

        } else if (bubblePos ==  BubblePos.ChatBubbleCenter){
            bubblePath.lineTo(left + radius, bottom);

        } else if (bubblePos == BubblePos.ChatBubbleLeft) {
            bubblePath.lineTo(left, bottom);

        }

        if (bubblePos ==  BubblePos.ChatBubbleRight) {
            bubblePath.cubicTo(left + radius - bezCtrlPontOffset, bottom, left, bottom - radius + bezCtrlPontOffset, left, bottom - radius);

        }

        bubblePath.lineTo(left, top + radius);
        bubblePath.cubicTo(left, top + radius - bezCtrlPontOffset, left + radius - bezCtrlPontOffset, top, left + radius, top);
        bubblePath.close();
    }

    /**
     * Converts a dimension resource to whole pixels.
     */
    public int pixDimen(int resourceId) {
        return getResources().getDimensionPixelSize(resourceId);
    }

    private void setLabel() {
        label = new TextView(context);
        TDFont.setFont(label, TDFonts.regularFont());

        // The label stays invisible until show fades it in.
        label.setAlpha(0f);

        labelLayoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        setLabelFieldValues();
        addView(label);
    }

    private void setTimestampLabel() {
        timeStampLabel = new TextView(context);
        TDFont.setFont(timeStampLabel, TDFonts.chatBubbleTimestampFont());

        timestampLabelLayoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        timestampLabelLayoutParams.bottomMargin = getTimestampVerticalLabel();
        timestampLabelLayoutParams.topMargin = getTimestampVerticalLabel();
        // Right bubbles pin the timestamp to the bottom end. Others pin it to the bottom start,
        // and setTimestampLabelPosition later adjusts its margin.
        if (bubblePos == BubblePos.ChatBubbleRight) {
            timestampLabelLayoutParams.gravity = Gravity.BOTTOM | Gravity.END;
            timestampLabelLayoutParams.rightMargin = marginLabel;
        } else {
            timestampLabelLayoutParams.gravity = Gravity.BOTTOM | Gravity.START;
            timestampLabelLayoutParams.leftMargin = marginLabel;
        }

        timeStampLabel.setAlpha(0f);
        timeStampLabel.setLayoutParams(timestampLabelLayoutParams);
        setTimestampLabelValues();
        addView(timeStampLabel);
    }

    /**
     * Only String values are applied. A missing or non-String value leaves the current text or
     * colour unchanged.
     */
    private void setTimestampLabelValues() {
        Object timestamp = Misc.fieldDataObject(field, getTimestampKey());
        if (timestamp instanceof String) {
            timeStampLabel.setText((String)timestamp);
        }

        Object timestampColor = Misc.fieldDataObject(field, getTimestampColorKey());
        if (timestampColor instanceof String) {
            setTimestampTextColor((String)timestampColor);
        }
    }

    private void setLabelFieldValues() {
        textColor = getTextColor();
        label.setTextColor(textColor);
        // Text is chosen in this order: link text through Misc.setLinks, then non-empty field
        // text, then the title.
        if (field.links.size() > 0) {
            Misc.setLinks(field, label, textColor, controller, context);
        } else if (!field.text.isEmpty()) {
            label.setText(field.text);
        } else {
            label.setText(field.title);
        }

        // At density 1, right bubbles get a 60dp left margin and a 38dp right margin. Left bubbles
        // get a 60dp right margin and an 18 + 35 + 30 = 83dp left margin, which clears the icon.
        // Centre bubbles keep 18dp on every side.
        int leftM = sideMargin + Math.round(10 * ApiInstance.density);
        labelLayoutParams.leftMargin = marginLabel;
        labelLayoutParams.rightMargin = marginLabel;
        labelLayoutParams.topMargin = marginLabel;
        labelLayoutParams.bottomMargin = Math.round(30 * ApiInstance.density);

        if (bubblePos == BubblePos.ChatBubbleRight) {
            labelLayoutParams.leftMargin = leftM;
            labelLayoutParams.rightMargin = marginH + marginLabel;

        } else if (bubblePos == BubblePos.ChatBubbleLeft) {
            labelLayoutParams.rightMargin = leftM;
            labelLayoutParams.leftMargin = labelLayoutParams.leftMargin + iconSize + iconMargin + iconMargin;

        }

        if (bubblePos == BubblePos.ChatBubbleRight) {
            labelLayoutParams.gravity = Gravity.END;

        } else if (bubblePos == BubblePos.ChatBubbleCenter) {
            labelLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;

        } else if (bubblePos == BubblePos.ChatBubbleLeft) {
            labelLayoutParams.gravity = Gravity.START;

        }

        label.setLayoutParams(labelLayoutParams);
    }

    /**
     * These key and pattern getters are hooks that let subclasses read the timestamp and its
     * colour from other data keys or format it differently.
     */
    protected String getTimestampColorKey() {
        return "timestamp_label_color";
    }

    protected String getTimestampKey() {
        return "bubble_timestamp";
    }

    protected String getTimestampPattern() {
        return "h:mma";
    }

    public String getFieldTitle() {
        return field.title;
    }

    @Override
    public int getBottomMargin() {
        // The bottom margin comes from a fixed dimension resource, not from the field.
        return getResources().getDimensionPixelSize(R.dimen.gardafen_call_to_action_button_bottom_padding);
    }

    @Override
    public Field getField() {
        return field;
    }

    /**
     * The bubble holds no editable value, so the FieldValueHandler methods below do nothing, and
     * getFieldValue returns null.
     */
    @Override
    public void setFieldValue(Object value) {
    }

    @Override
    public Object getFieldValue() {
        return null;
    }

    @Override
    public void conditionalFieldAction() {}

    @Override
    public void onConfigurationChanged() {
    }
}
