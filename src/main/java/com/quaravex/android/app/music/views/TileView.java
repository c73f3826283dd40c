/*
 * A tile that inflates a fixed layout into itself and exposes each child through getters and
 * setters. The layout holds a flipper with a front and a back face, each with images, titles and
 * loading areas, plus buy, pre-listening and pre-buy buttons and a progress bar. Sizes read from
 * the tile's attributes are applied to the buttons once onFinishInflate has looked up the
 * children; that step also sets the buy color and the back title's padding and line mode. setFace
 * switches faces only when flippable is set, and setIsSquare makes measuring use the width spec
 * for both sides.
 */
package com.quaravex.android.app.music.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ViewFlipper;

import androidx.core.content.ContextCompat;

import com.quaravex.android.app.music.application.MmmsApplication;

import de.o2.android.app.music.R;

public class TileView extends LinearLayout {

    private ImageView frontImage;
    private ImageView backImage;

    private CustomFontTextView frontTitle;
    private CustomFontTextView backTitle;

    private LinearLayout buyLayout;
    private CustomFontButton buyButton;
    private CustomFontButton prelisteningButton;
    private CustomFontButton preBuyButton;

    private LinearLayout frontLoading;
    private LinearLayout backLoading;
    private ProgressBar progressBar;
    private ViewFlipper viewFlipper;

    /**
     * Read from attributes, with -1 meaning not set; applyDimensions applies only positive values.
     */
    private float prelisteningHeight;
    private float prelisteningWidth;
    private int preBuyHeight;
    private int preBuyWidth;
    private float preBuyTextSize;
    private int buyHeight;
    private float buyTextSize;
    /**
     * From android:singleLine; when true, the back title is cut to one line with an ellipsis at
     * its end.
     */
    private boolean singleLine;

    /**
     * False by default, so setFace does nothing until setFlippable(true) is called.
     */
    private boolean flippable;
    /**
     * When true, onMeasure replaces the height spec with the width spec.
     */
    private boolean square;

    public ImageView getBackImage() {
        return backImage;
    }

    public LinearLayout getBackLoadingLinearLayout() {
        return backLoading;
    }

    public CustomFontTextView getBackTitle() {
        return backTitle;
    }

    public CustomFontButton getBuyButton() {
        return buyButton;
    }

    public LinearLayout getBuyLayout() {
        return buyLayout;
    }

    public ImageView getFrontImage() {
        return frontImage;
    }

    public LinearLayout getFrontLoadingLinearLayout() {
        return frontLoading;
    }

    public CustomFontTextView getFrontTitle() {
        return frontTitle;
    }

    public CustomFontButton getPreBuyButton() {
        return preBuyButton;
    }

    public CustomFontButton getPrelisteningButton() {
        return prelisteningButton;
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    public ViewFlipper getViewFlipper() {
        return viewFlipper;
    }

    public TileView(Context context) {
        super(context);
        initView(context, null);
        // Created in code, the tile is never inflated itself, so its children are looked up here.
        onFinishInflate();
    }

    public TileView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // When inflated from XML, onFinishInflate runs after this constructor returns, so the
        // attributes read here are ready when applyDimensions uses them.
        initView(context, attrs);
    }

    @SuppressLint("NewApi")
    public TileView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context, attrs);
    }

    private void readTypedAttributes(Context context, AttributeSet set) {
        if (set != null) {
            // No default style attribute or resource is given, so values come only from the set
            // and the theme.
            TypedArray a = context.getTheme().obtainStyledAttributes(set, R.styleable.TileView, 0, 0);
            try {
                // note: obtain untyped attributes as dimensions to get the raw pixel values!
                prelisteningWidth = a.getDimension(R.styleable.TileView_prelisteningWidth, -1);
                prelisteningHeight = a.getDimension(R.styleable.TileView_prelisteningHeight, -1);
                // The pre-buy sizes and the buy height are rounded to whole pixels, while the
                // pre-listening sizes and the text sizes stay floats; -1 marks an absent
                // attribute.
                preBuyWidth = a.getDimensionPixelSize(R.styleable.TileView_preBuyWidth, -1);
                preBuyHeight = a.getDimensionPixelSize(R.styleable.TileView_preBuyHeight, -1);
                preBuyTextSize = a.getDimension(R.styleable.TileView_preBuyTextSize, -1);
                buyHeight = a.getDimensionPixelSize(R.styleable.TileView_buyHeight, -1);
                buyTextSize = a.getDimension(R.styleable.TileView_buyTextSize, -1);
                singleLine = a.getBoolean(R.styleable.TileView_android_singleLine, false);
            } finally {
                a.recycle();
            }
        }
    }

    protected void applyDimensions() {
        // Only positive values are applied, so -1 or 0 keep the size from the layout. For example,
        // 48.7 px becomes 48 through the int cast.
        if ((prelisteningWidth != -1) && (prelisteningWidth > 0)) {
            prelisteningButton.getLayoutParams().width = (int) prelisteningWidth;
        }
        if ((prelisteningHeight != -1) && (prelisteningHeight > 0)) {
            prelisteningButton.getLayoutParams().height = (int) prelisteningHeight;
        }
        if ((preBuyWidth != -1) && (preBuyWidth > 0)) {
            preBuyButton.getLayoutParams().width = preBuyWidth;
        }
        if ((preBuyHeight != -1) && (preBuyHeight > 0)) {
            preBuyButton.getLayoutParams().height = preBuyHeight;
        }
        if ((preBuyTextSize != -1) && (preBuyTextSize > 0)) {
            // The size is given in raw pixels because getDimension has already converted the
            // attribute from its unit.
            preBuyButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, preBuyTextSize);
        }
        if ((buyHeight != -1) && (buyHeight > 0)) {
            buyButton.getLayoutParams().height = buyHeight;
        }
        if ((buyTextSize != -1) && (buyTextSize > 0)) {
            buyButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, buyTextSize);
        }

        // Set on every call, whatever the attributes say; the color is resolved through the
        // application context rather than the tile's.
        buyButton.setTextColor(ContextCompat.getColor(MmmsApplication.getInstance().getApplicationContext(), R.color.otwo_medium_blue));

        int padLeft = getResources().getDimensionPixelSize(R.dimen.tile_prelistening_text_padding_left);
        int padTop = getResources().getDimensionPixelSize(R.dimen.tile_prelistening_text_padding_top);
        int padRight = getResources().getDimensionPixelSize(R.dimen.tile_prelistening_text_padding_right);
        int padBottom = getResources().getDimensionPixelSize(R.dimen.tile_prelistening_text_padding_bottom);

        // The padding comes from dimension resources, not from the tile's attributes, so every
        // tile gets the same padding.
        backTitle.setPadding(padLeft, padTop, padRight, padBottom);

        // Only turning single line on is handled here; false leaves the title as the layout
        // defines it.
        if (singleLine) {
            backTitle.setSingleLine();
            backTitle.setEllipsize(TextUtils.TruncateAt.END);
        }
    }

    private void initView(Context context, AttributeSet attrs) {
        // Inflates before reading attributes; the children are looked up only in onFinishInflate,
        // which the one-argument constructor calls itself.
        LayoutInflater.from(context).inflate(R.layout.single_tile_item, this, true);
        readTypedAttributes(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The buttons and back title found here must exist, since applyDimensions uses them right
        // after these lookups.
        frontImage = (ImageView) findViewById(R.id.imageFront);
        frontLoading = (LinearLayout) findViewById(R.id.front_item_loading);
        backImage = (ImageView) findViewById(R.id.imageBack);
        backLoading = (LinearLayout) findViewById(R.id.back_item_loading);
        frontTitle = (CustomFontTextView) findViewById(R.id.titleFront);
        backTitle = (CustomFontTextView) findViewById(R.id.titleBack);
        buyButton = (CustomFontButton) findViewById(R.id.buy);
        prelisteningButton = (CustomFontButton) findViewById(R.id.prelistening);
        preBuyButton = (CustomFontButton) findViewById(R.id.preBuy);
        buyLayout = (LinearLayout) findViewById(R.id.buyLayout);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        viewFlipper = (ViewFlipper) findViewById(R.id.viewFlipper);
        // Runs after every lookup above because it writes to the buttons and the back title.
        applyDimensions();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (square) {
            // The width spec is passed for both sides, so with an exact width of 300 px the tile
            // measures 300 by 300.
            super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Like the other setters, this only swaps the stored reference; the child in the layout is
     * unchanged and applyDimensions is not rerun.
     */
    public void setBackImage(ImageView backImage) {
        this.backImage = backImage;
    }

    public void setBackLoadingLinearLayout(LinearLayout backLoadingLayout) {
        this.backLoading = backLoadingLayout;
    }

    public void setBackTitle(CustomFontTextView backTitle) {
        this.backTitle = backTitle;
    }

    public void setBuyButton(CustomFontButton buyButton) {
        this.buyButton = buyButton;
    }

    public void setBuyLayout(LinearLayout buyLayout) {
        this.buyLayout = buyLayout;
    }

    public void setFace(boolean showBack) {
        // only flip if it is activated
        if (flippable) {
            if (showBack) {
                // Index 1 shows the back face and index 0 the front.
                viewFlipper.setDisplayedChild(1);
            } else {
                viewFlipper.setDisplayedChild(0);
            }
        }
    }

    public void setFlippable(boolean flippable) {
        // Does not change the shown face; only the next setFace call does.
        this.flippable = flippable;
    }

    public void setFrontImage(ImageView frontImage) {
        this.frontImage = frontImage;
    }

    public void setFrontLoadingLinearLayout(LinearLayout frontLoadingLayout) {
        this.frontLoading = frontLoadingLayout;
    }

    public void setFrontTitle(CustomFontTextView frontTitle) {
        this.frontTitle = frontTitle;
    }

    /**
     * Takes effect at the next measure pass, since no layout is requested here.
     */
    public void setIsSquare(boolean square) {
        this.square = square;
    }

    public void setPreBuyButton(CustomFontButton preBuyButton) {
        this.preBuyButton = preBuyButton;
    }

    public void setPrelisteningButton(CustomFontButton prelisteningButton) {
        this.prelisteningButton = prelisteningButton;
    }

    public void setProgressBar(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    public void setViewFlipper(ViewFlipper viewFlipper) {
        this.viewFlipper = viewFlipper;
    }

}
