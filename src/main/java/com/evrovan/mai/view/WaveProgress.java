package com.evrovan.mai.view;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.evrovan.mai.R;

/**
 * Draws the background bitmap scaled to the view, then draws the wave texture over it with SRC_IN.
 * The wave's colours show only where the background has pixels, and texture rows above the wave
 * curve come out transparent.
 */
public class WaveProgress extends View {
    private Drawable backgroundDrawable;
    private BitmapShader waveShader;
    private Paint wavePaint;
    private Paint fillPaint;
    private Paint borderPaint;
    private String progressText;
    private int waveColor;
    // shift ratio is the ratio of horizontal shift to width

    private float waveShiftRatio = 0f;

    // vertical position of the water level as a ratio of the view height
    private float waterLevelRatio = 1f;
    // wave amplitude, relative to the 0.07 amplitude drawn into the wave texture
    private float amplitudeRatio = 0.07f;
    // bitmap of the background, used as the fill shader
    private Bitmap sourceBitmap;
    // we will need to move wave along y axis to get the water level effect; matrix will be the tools
    private Matrix shaderMatrix;
    private AnimatorSet animatorSet;
    private float centerY;
    public WaveProgress(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initFromAttributes(context, attrs, defStyle);
    }
    public WaveProgress(Context context) {
        this(context, null);
    }
    public WaveProgress(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Initialize paints, animator and attribute values
     */
    private void initFromAttributes(Context context, AttributeSet attrs, int defStyle) {
        // fill paint draws the background bitmap
        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        // matrix will be needed to adjust the wave position, initialize it
        shaderMatrix = new Matrix();
        // wavePaint is the paint that draws the wave
        wavePaint = new Paint();
        wavePaint.setAntiAlias(true);
        // border paint
        borderPaint = new Paint();
        borderPaint.setAntiAlias(true);
        borderPaint.setStyle(Paint.Style.STROKE);
        initAnimator();

        // load attribute values
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.WaveProgress, defStyle, 0);
        waveColor = array.getColor(R.styleable.WaveProgress_wave_color, Color.BLACK);
        amplitudeRatio = array.getFloat(R.styleable.WaveProgress_wave_amplitudeRatio, 0.07F);
        // The texture is drawn at 0.07 of the height. onDraw scales it by amplitudeRatio / 0.07,
        // so capping the ratio at 0.07 keeps the scale at 1 or below.
        if (amplitudeRatio > 0.07f) {
            amplitudeRatio = 0.07f;
        }
        setProgress(array.getInteger(R.styleable.WaveProgress_wave_progress, 0));
        if (array.getBoolean(R.styleable.WaveProgress_wave_border, true)) {
            // The default border is 10dp, converted with the screen density.
            float defaultBorderStrokeWidth = 10 * getContext().getResources().getDisplayMetrics().density;
            float borderStrokeWidth = array.getDimension(R.styleable.WaveProgress_wave_borderWidth, defaultBorderStrokeWidth);
            borderPaint.setStrokeWidth(borderStrokeWidth);
        } else {
            borderPaint.setStrokeWidth(0f);
        }
        array.recycle();
    }

    /**
     * onDraw will set all the things together
     */
    @Override
    public void onDraw(Canvas canvas) {
        // The background is checked on every draw. Shaders are rebuilt only when the drawable
        // instance changes.
        updateBackground();
        if (sourceBitmap == null) {
            return;
        }
        if (waveShader != null) {
            if (wavePaint.getShader() == null) {
                wavePaint.setShader(waveShader);
            }
            // Scales the wave vertically around centerY, then shifts it. A ratio of 0.035 halves
            // the wave height. A shift of 1 moves it one full view width. A water level of 0.5
            // leaves it in place, and a level of 1 lifts it half the view height.
            shaderMatrix.setScale(1, amplitudeRatio / 0.07f,0,centerY);
            shaderMatrix.postTranslate(waveShiftRatio * getWidth(), (0.5f - waterLevelRatio) * getHeight());
            Log.d("ondraw", "onDraw: "+ waterLevelRatio);
            waveShader.setLocalMatrix(shaderMatrix);
            // border
            borderPaint.setColor(waveColor);
            float strokeWidth = borderPaint.getStrokeWidth();
            if (strokeWidth > 0) {
                canvas.drawRect(0, 0, 0, 0, borderPaint);
            }
            int width = getWidth();
            int height = getHeight();
            // use another layer to get the overlay drawn: between saveLayer and
            // restoreToCount, the draw will be performed on an off screen surface, so
            // the mask procedure from wave will not fail
            int layer = canvas.saveLayer(0, 0, width, height, null,
                    Canvas.HAS_ALPHA_LAYER_SAVE_FLAG |
                            Canvas.FULL_COLOR_LAYER_SAVE_FLAG);
            canvas.drawRect(0, 0, width, height, fillPaint);
            // SRC_IN keeps the wave only over the background just drawn in this layer. The mode is
            // cleared afterwards so wavePaint holds no xfermode between frames.
            wavePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawRect(0, 0, width, height, wavePaint);
            wavePaint.setXfermode(null);
            canvas.restoreToCount(layer);

        } else {
            wavePaint.setShader(null);
        }
    }

    /**
     * drawableToBitmap can return null. onDraw then draws nothing.
     */
    private void updateBackground() {
        // rebuild the shaders when the background has changed
        if (backgroundDrawable != getBackground()) {
            backgroundDrawable = getBackground();
            sourceBitmap = drawableToBitmap(backgroundDrawable);
            updateShader();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A size change rescales the background shader and rebuilds the texture at the new size.
        if (sourceBitmap != null) {
            updateShader();
        }
    }

    private void updateShader() {
        if (sourceBitmap != null) {
            BitmapShader shader = new BitmapShader(sourceBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            Matrix matrix = new Matrix();
            // Stretches the bitmap over the whole view. A 100px-wide bitmap in a 300px view gives
            // an x scale of 3.
            matrix.setScale((float) getWidth() / sourceBitmap.getWidth(), (float) getHeight()
                    / sourceBitmap.getHeight());

            shader.setLocalMatrix(matrix);
            Log.e("wave ", "updateShader: "+ (float) getWidth() / sourceBitmap.getWidth()+" "+(float) getHeight()
                    / sourceBitmap.getHeight() );
            fillPaint.setShader(shader);
            buildWaveTexture();
        }
    }
    /**
     * Build the texture for the wave shader
     */
    private void buildWaveTexture() {
        // 4π/width puts two sine cycles across the view, so a 200px width gives a 100px period. A
        // 400px height gives a 28px amplitude.
        double wavelength = 4 * Math.PI / getWidth();
        float amplitude = getHeight() * 0.07f;
         // centerY is set before the zero-size return because onDraw uses it as the scale pivot.
         centerY =  0.5f * getHeight();
        final int height = 2 * getHeight();

        // Bitmap.createBitmap throws on a zero width or height. In that case the earlier
        // waveShader, possibly null, is kept.
        if (getWidth() == 0 || getHeight() == 0) {
            return;
        }

        // generate a texture that contains two full cycles of the wave
        Bitmap texture = Bitmap.createBitmap(getWidth(), height, Bitmap.Config.ARGB_8888);
        // create a canvas and draw the wave
        Canvas canvas = new Canvas(texture);
        Paint p = new Paint();
        p.setStrokeWidth(2);
// 开启反锯齿
        p.setAntiAlias(true);
        int columns = getWidth()+1;
        int bottom = height+1;
        float [] waveY = new float[columns];
// 设置颜色
        p.setColor(waveColor);
        // Each column is the wave colour from the curve down one view height. The second loop
        // paints the tomato colour below that, down to twice the height.
        for (int a = 0; a < columns; a++) {

            float posY = (float) (centerY + amplitude * (Math.sin(a * wavelength)));
            canvas.drawLine(a, posY, a, posY+getHeight(), p);
            waveY[a] = posY;
        }
// 设置锯齿颜色
        p.setColor(getResources().getColor(R.color.tomato));
        for (int b = 0; b < columns; b++) {
            canvas.drawLine(b, waveY[b]+getHeight(), b, bottom, p);
        }

        // use the bitmap to create the shader
        waveShader = new BitmapShader(texture, Shader.TileMode.REPEAT, Shader.TileMode.CLAMP);
        wavePaint.setShader(waveShader);
    }
    private Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap result = null;
        if (drawable != null) {
            // A BitmapDrawable's own bitmap is used directly. Other drawables are drawn at their
            // intrinsic size, and a drawable with no intrinsic size gives null.
            if (drawable instanceof BitmapDrawable) {
                result = ((BitmapDrawable)drawable).getBitmap();
            } else {
                int width = drawable.getIntrinsicWidth();
                int height = drawable.getIntrinsicHeight();
                if (width > 0 && height > 0) {
                    try {
                        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(bitmap);
                        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                        drawable.draw(canvas);
                        result = bitmap;
                    } catch (OutOfMemoryError e) {
                        Log.e(getClass().toString(), "Encountered OutOfMemoryError while generating bitmap!");
                    }
                }
            }
        }
        return result;
    }
    /**
     * 设置波浪颜色
     *
     * @param color
     */
    public void setColor(int color) {
        this.waveColor = color;
        // The colour is baked into the texture bitmap, so it has to be rebuilt.
        buildWaveTexture();
        invalidate();
    }
    /**
     * 设置圆形边框的宽度
     *
     * @param width
     */
    public void setBorderWidth(float width) {
        this.borderPaint.setStrokeWidth(width);
        invalidate();
    }
    /**
     * Set the vertical size of wave according to `amplitudeRatio`
     *
     * @param amplitudeRatio amplitude relative to the 0.07 amplitude of the wave texture
     */
    public void setAmplitudeRatio(float amplitudeRatio) {
        // Only invalidates. The amplitude is applied as a scale at draw time, and the texture
        // stays as it is.
        if (this.amplitudeRatio != amplitudeRatio) {
            this.amplitudeRatio = amplitudeRatio;
            invalidate();
        }
    }
    /**
     * Set progress text.
     *
     * @param progress progress value
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void setProgress(int progress) {
        // progress text
        progressText = String.valueOf(progress);
    }

    /**
     * Start animation
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void startAnimation() {
        if (animatorSet != null) {
            animatorSet.start();
        }
    }
    /**
     * Initialize animator
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void initAnimator() {
        // Moves waveShiftRatio from 0 to 1 in a linear, repeating one-second cycle, scrolling the
        // wave one view width per second.
        ObjectAnimator waterLevelAnim = ObjectAnimator.ofFloat(this, "waveShiftRatio", 0f, 1f);
        waterLevelAnim.setRepeatCount(ValueAnimator.INFINITE);
        waterLevelAnim.setDuration(1000);
        waterLevelAnim.setInterpolator(new LinearInterpolator());
        animatorSet = new AnimatorSet();
        animatorSet.play(waterLevelAnim);
    }
    /**
     * Animation progress of wave shift ratio; it will be as parameter of wave animation
     *
     * @param waveShiftRatio
     */
    public void setWaveShiftRatio(float waveShiftRatio) {
        if (this.waveShiftRatio != waveShiftRatio) {
            this.waveShiftRatio = waveShiftRatio;
            invalidate();
        }
    }

    public void setWaterLevelRatio(float waterLevelRatio) {
        if (this.waterLevelRatio != waterLevelRatio) {
            this.waterLevelRatio = waterLevelRatio;
            invalidate();
        }
    }


    /**
     * Stop animation
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void stopAnimation() {
        if (animatorSet != null) {
            animatorSet.end();
        }
    }
    @Override
    protected void onAttachedToWindow() {
        // The wave runs only while the view is attached. end() on detach jumps to the end value.
        startAnimation();
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        stopAnimation();
        super.onDetachedFromWindow();
    }
}
