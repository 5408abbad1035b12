package com.lormevio.accounting.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.g.a.SkinResources;
import com.g.a.app.SkinAware;

/**
 * Round icon view: the icon is looked up by its drawable name and tinted, with an optional
 * filled circle behind it and an optional circle border around it. An ImageStateBuilder sets
 * all of these at once.
 */
public class JZImageView extends ImageView implements SkinAware {
    /**
     * Every color field uses 0 to mean unset, so a fully transparent color (0) cannot be chosen as
     * a tint, border, fill or state color.
     */
    private static final int NONE = 0;

    private String imageName;
    private int imageColor = NONE;
    private int strokeColor = NONE;
    private int fillColor = NONE;
    private int pressedColor = NONE;
    private int selectedColor = NONE;
    /**
     * One density-independent pixel. It is both the border width and the inset of the circle from
     * the view's edge.
     */
    private float strokeWidth;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public JZImageView(Context context) {
        this(context, null);
    }

    public JZImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public JZImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        strokeWidth = context.getResources().getDisplayMetrics().density;
    }

    public void setImageState(ImageStateBuilder state) {
        // Clears everything first, so any color the builder leaves null ends up unset rather than
        // kept from the previous state.
        resetImage();
        if (state.imageName != null) {
            setImageName(state.imageName);
        }
        if (state.imageColor != null) {
            setImageColor(state.imageColor);
        }
        if (state.strokeColor != null) {
            strokeColor = state.strokeColor;
        }
        if (state.fillColor != null) {
            fillColor = state.fillColor;
            // on a filled circle an icon of the same (or no) color is drawn white
            if (state.imageColor == null || state.imageColor.equals(state.fillColor)) {
                setImageColor(Color.WHITE);
            }
        }
        if (state.pressedColor != null) {
            pressedColor = state.pressedColor;
        }
        if (state.selectedColor != null) {
            selectedColor = state.selectedColor;
        }
        // Reapplies the tint through the state colors, so a pressed, disabled or selected view
        // shows its state color at once instead of the base color set above.
        refresh();
    }

    public void setImageName(String name) {
        imageName = name;
        // getIdentifier returns 0 when the name is in neither drawable nor mipmap, and an empty
        // name also keeps 0. setImageResource(0) then leaves the view without an image.
        int id = 0;
        if (!TextUtils.isEmpty(name)) {
            String pkg = getContext().getPackageName();
            id = getResources().getIdentifier(name, "drawable", pkg);
            if (id == 0) {
                id = getResources().getIdentifier(name, "mipmap", pkg);
            }
        }
        setImageResource(id);
    }

    public void setImageName(String name, int color) {
        setImageName(name);
        setImageColor(color);
    }

    public void setImageName(String name, String color) {
        // A color that is empty or does not parse becomes NONE and clears the tint.
        setImageName(name, parse(color));
    }

    public String getImageName() {
        return imageName;
    }

    /**
     * Stores the base tint; refresh() may show a pressed or selected color over it.
     */
    public void setImageColor(int color) {
        imageColor = color;
        applyTint(color);
    }

    private void applyTint(int color) {
        if (color == NONE) {
            clearColorFilter();
        } else {
            // SRC_IN keeps the icon's alpha and replaces every color, so the icon becomes one flat
            // color.
            setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    public void setStroke(int color) {
        strokeColor = color;
        invalidate();
    }

    public void clearStroke() {
        setStroke(NONE);
    }

    /**
     * Keeps the current icon color.
     */
    public void setFill(int color) {
        setFill(color, true);
    }

    /**
     * Fills the circle behind the icon; with keepImageColor false the icon turns white on it.
     */
    public void setFill(int color, boolean keepImageColor) {
        fillColor = color;
        if (!keepImageColor) {
            setImageColor(Color.WHITE);
        }
        invalidate();
    }

    /**
     * Clears the tint, border and fill; the image stays.
     */
    public void resetImage() {
        // Goes through setImageColor so the color filter is cleared too, not just the field.
        // imageName and the drawable stay; reset() clears those as well.
        setImageColor(NONE);
        strokeColor = NONE;
        fillColor = NONE;
        pressedColor = NONE;
        selectedColor = NONE;
        invalidate();
    }

    public void resetImageState() {
        resetImage();
    }

    public void resetState() {
        resetImage();
    }

    public void reset() {
        resetImage();
        imageName = null;
        setImageDrawable(null);
    }

    /**
     * Shows the state colors (pressed or disabled, selected) that match the view's state.
     */
    public void refresh() {
        // Pressed or disabled wins over selected. Without a matching state color the base color
        // stays.
        int color = imageColor;
        if ((isPressed() || !isEnabled()) && pressedColor != NONE) {
            color = pressedColor;
        } else if (isSelected() && selectedColor != NONE) {
            color = selectedColor;
        }
        applyTint(color);
        invalidate();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // While the super constructor runs these fields are still 0 (NONE), so refresh() is not
        // called before this class is set up. With no state colors the base tint needs no update.
        if (pressedColor != NONE || selectedColor != NONE) {
            refresh();
        }
    }

    @Override
    public void apply(SkinResources resources) {
        onSkinChanged(resources);
    }

    /**
     * Called when a skin is applied; subclasses take their skin colors here.
     */
    public void onSkinChanged(SkinResources resources) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Example: a 48x40 view at density 2 gives center (24, 20) and radius 18. The 2 px border,
        // centered on the radius, reaches 19 and stays inside the 20 px half-height.
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(cx, cy) - strokeWidth;
        // Fill and border are drawn before super.onDraw so the icon sits on top of them.
        if (fillColor != NONE) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(fillColor);
            canvas.drawCircle(cx, cy, radius, paint);
        }
        if (strokeColor != NONE) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            paint.setColor(strokeColor);
            canvas.drawCircle(cx, cy, radius, paint);
        }
        super.onDraw(canvas);
    }

    private static int parse(String color) {
        if (TextUtils.isEmpty(color)) {
            return NONE;
        }
        try {
            // The "#" is added when missing, so "ff6b6b" and "#ff6b6b" both parse.
            return Color.parseColor(color.startsWith("#") ? color : "#" + color);
        } catch (IllegalArgumentException e) {
            return NONE;
        }
    }

    /**
     * What the view shows: icon name, icon color, border color and fill color. Colors are ints
     * or strings like "#ff6b6b".
     */
    public static class ImageStateBuilder {
        /**
         * A null field means not given, and setImageState leaves it unset. A String color that
         * does not parse stores NONE, which still counts as given.
         */
        String imageName;
        Integer imageColor;
        Integer strokeColor;
        Integer fillColor;
        Integer pressedColor;
        Integer selectedColor;

        public ImageStateBuilder imageName(String name) {
            imageName = name;
            return this;
        }

        public ImageStateBuilder name(String name) {
            return imageName(name);
        }

        public ImageStateBuilder icon(String name) {
            return imageName(name);
        }

        public ImageStateBuilder setIcon(String name) {
            return imageName(name);
        }

        public ImageStateBuilder setImageName(String name) {
            return imageName(name);
        }

        public ImageStateBuilder setName(String name) {
            return imageName(name);
        }

        public ImageStateBuilder setImage(String name) {
            return imageName(name);
        }

        public ImageStateBuilder setIconName(String name) {
            return imageName(name);
        }

        public ImageStateBuilder withIcon(String name) {
            return imageName(name);
        }

        public ImageStateBuilder imageColor(int color) {
            imageColor = color;
            return this;
        }

        public ImageStateBuilder imageColor(String color) {
            return imageColor(parse(color));
        }

        public ImageStateBuilder color(int color) {
            return imageColor(color);
        }

        public ImageStateBuilder color(String color) {
            return imageColor(parse(color));
        }

        public ImageStateBuilder colorInt(int color) {
            return imageColor(color);
        }

        public ImageStateBuilder imageColorString(String color) {
            return imageColor(parse(color));
        }

        public ImageStateBuilder iconColor(int color) {
            return imageColor(color);
        }

        public ImageStateBuilder iconColor(String color) {
            return imageColor(parse(color));
        }

        public ImageStateBuilder tintColor(int color) {
            return imageColor(color);
        }

        public ImageStateBuilder withColor(int color) {
            return imageColor(color);
        }

        public ImageStateBuilder withTint(int color) {
            return imageColor(color);
        }

        public ImageStateBuilder setTint(int color) {
            return imageColor(color);
        }

        public ImageStateBuilder setColor(int color) {
            return imageColor(color);
        }

        public ImageStateBuilder setColor(String color) {
            return imageColor(parse(color));
        }

        public ImageStateBuilder setImageColor(int color) {
            return imageColor(color);
        }

        public ImageStateBuilder setImageColor(String color) {
            return imageColor(parse(color));
        }

        public ImageStateBuilder setBaseColor(int color) {
            return imageColor(color);
        }

        public ImageStateBuilder setBaseColor(String color) {
            return imageColor(parse(color));
        }

        public ImageStateBuilder strokeColor(int color) {
            strokeColor = color;
            return this;
        }

        public ImageStateBuilder strokeColor(String color) {
            return strokeColor(parse(color));
        }

        public ImageStateBuilder strokeColorString(String color) {
            return strokeColor(parse(color));
        }

        public ImageStateBuilder setStrokeColor(int color) {
            return strokeColor(color);
        }

        public ImageStateBuilder setStrokeColor(String color) {
            return strokeColor(parse(color));
        }

        public ImageStateBuilder setStroke(int color) {
            return strokeColor(color);
        }

        public ImageStateBuilder setStroke(String color) {
            return strokeColor(parse(color));
        }

        public ImageStateBuilder borderColor(int color) {
            return strokeColor(color);
        }

        public ImageStateBuilder borderColor(String color) {
            return strokeColor(parse(color));
        }

        public ImageStateBuilder setBorderColor(int color) {
            return strokeColor(color);
        }

        public ImageStateBuilder setBorderColor(String color) {
            return strokeColor(parse(color));
        }

        /**
         * Sets the border color, the same as strokeColor.
         */
        public ImageStateBuilder secondColor(int color) {
            return strokeColor(color);
        }

        public ImageStateBuilder secondColor(String color) {
            return strokeColor(parse(color));
        }

        public ImageStateBuilder setSelectedColor(int color) {
            selectedColor = color;
            return this;
        }

        public ImageStateBuilder setSelectedColor(String color) {
            return setSelectedColor(parse(color));
        }

        public ImageStateBuilder backgroundColor(int color) {
            fillColor = color;
            return this;
        }

        public ImageStateBuilder backgroundColor(String color) {
            return backgroundColor(parse(color));
        }

        public ImageStateBuilder setBgColor(int color) {
            return backgroundColor(color);
        }

        public ImageStateBuilder setBgColor(String color) {
            return backgroundColor(parse(color));
        }

        /**
         * The icon color while the view is pressed or disabled.
         */
        public ImageStateBuilder setPressedColor(int color) {
            pressedColor = color;
            return this;
        }

        public ImageStateBuilder setPressedColor(String color) {
            return setPressedColor(parse(color));
        }

        /**
         * Same field as the pressed color, since refresh() shows it both when pressed and when
         * disabled.
         */
        public ImageStateBuilder setDisabledColor(int color) {
            return setPressedColor(color);
        }

        public ImageStateBuilder setDisabledColor(String color) {
            return setPressedColor(parse(color));
        }
    }

    /**
     * Older name of the builder.
     */
    public static class ImageState extends ImageStateBuilder {
    }
}
