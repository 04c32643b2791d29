/*
 * Draws an opaque layer over the whole view with an oval hole cut in its center, an optional oval
 * outline, and four direction markers: top, right, bottom and left. Each marker is an arc plus a
 * ball holding an arrow or a check, and its look depends on a per-direction ChallengeState. The
 * oval's size is stored as fractions of the view's width and height, which updateOvalSize turns
 * into pixels on resize and on every frame of a size animation. Markers fade and scale in and out
 * through staggered per-segment animators whose values onDraw reads. The segmentsVisible and
 * animating flags make a show or hide call do nothing while another sequence is still running.
 */
package br.com.dalvero.biometricfacevalidator;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import androidx.core.content.ContextCompat;

public class FaceOverlayView extends View {

    // Paint para o fundo e o oval
    private Paint transparentPaint;
    private Paint overlayPaint;
    private Paint borderPaint;

    // Paint para segmentos e bolinhas
    private Paint segmentPaint;
    private Paint ballPaint;
    private Paint iconPaint;

    // Tamanho do oval
    private RectF ovalRect;
    private RectF originalOvalRect;
    /**
     * Current oval size as fractions of the view size. animateToSize moves these, and
     * updateOvalSize converts them to pixels.
     */
    private float ovalWidthPercent = 0.7f;
    private float ovalHeightPercent = 0.6f;
    /**
     * Baseline fractions. animateToLargerSize multiplies them by 1.3, while animateToOriginalSize
     * and resetSize return to them. onSizeChanged reloads them from the current fractions.
     */
    private float originalWidthPercent = 0.7f;
    private float originalHeightPercent = 0.6f;

    // Animação de tamanho
    private ValueAnimator sizeAnimator;

    // Visibilidade da borda
    private boolean showBorder = true;

    // Direções e estados
    public enum Direction {TOP, RIGHT, BOTTOM, LEFT}

    public enum ChallengeState {INACTIVE, ACTIVE, COMPLETE}

    /**
     * Read on every draw to choose the colors and icon of each marker. setSegmentState and
     * resetSegments write these.
     */
    private ChallengeState topState = ChallengeState.INACTIVE;
    private ChallengeState rightState = ChallengeState.INACTIVE;
    private ChallengeState bottomState = ChallengeState.INACTIVE;
    private ChallengeState leftState = ChallengeState.INACTIVE;

    // --- Animation for segments ---
    private static final int SEGMENT_COUNT = 4;
    /**
     * Indexed in drawing order: TOP=0, RIGHT=1, BOTTOM=2, LEFT=3, matching the calls in onDraw.
     */
    private float[] segmentAlphas = {0f, 0f, 0f, 0f}; // 0f to 1f
    private float[] segmentScales = {0.7f, 0.7f, 0.7f, 0.7f}; // 0.7f to 1f
    /**
     * segmentsVisible records the last requested state. animating blocks any new show or hide
     * until the running sequence's final delayed callback clears it.
     */
    private boolean segmentsVisible = false;
    private boolean animating = false;
    /**
     * The latest animator per segment, kept so cancelSegmentAnimators can stop it.
     */
    private ValueAnimator[] alphaAnimators = new ValueAnimator[SEGMENT_COUNT];
    private ValueAnimator[] scaleAnimators = new ValueAnimator[SEGMENT_COUNT];

    public FaceOverlayView(Context context) {
        super(context);
        init(context);
    }

    public FaceOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FaceOverlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // Configure a limpeza para o oval
        transparentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        transparentPaint.setColor(Color.TRANSPARENT);
        transparentPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        // Configure o overlay
        overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        overlayPaint.setColor(ContextCompat.getColor(context, R.color.background_color));
        overlayPaint.setAlpha(255);

        // Configure a borda
        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setColor(ContextCompat.getColor(context, R.color.overlay_border_color));
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(4f);

        // Configure os segmentos
        segmentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        segmentPaint.setStrokeWidth(18f); // thicker segment
        segmentPaint.setStyle(Paint.Style.STROKE);
        segmentPaint.setStrokeCap(Paint.Cap.ROUND);

        ballPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        iconPaint.setStrokeWidth(10f);
        iconPaint.setStyle(Paint.Style.STROKE);
        iconPaint.setStrokeCap(Paint.Cap.ROUND);

        ovalRect = new RectF();
        originalOvalRect = new RectF();

        // Software rendering. Hardware acceleration on older Android versions does not draw the
        // setShadowLayer shadow used on the balls.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * Starts segment i after i*100 ms, i.e. at 0, 100, 200 and 300 ms. Each segment fades from
     * alpha 0 to 1 and scales from 0.7 to 1 over 220 ms, so animating clears at about 520 ms.
     * segmentsVisible turns true at once, and segments still at alpha 0 are skipped in
     * drawSegment.
     */
    public void animateShowSegments() {
        if (segmentsVisible || animating) return;
        animating = true;
        segmentsVisible = true;
        // Stops leftover animators so they cannot keep writing alphas and scales that this
        // sequence now owns.
        cancelSegmentAnimators();
        for (int i = 0; i < SEGMENT_COUNT; i++) {
            final int idx = i;
            postDelayed(() -> {
                // Alpha animation
                alphaAnimators[idx] = ValueAnimator.ofFloat(0f, 1f);
                alphaAnimators[idx].setDuration(220);
                alphaAnimators[idx].addUpdateListener(animation -> {
                    segmentAlphas[idx] = (float) animation.getAnimatedValue();
                    invalidate();
                });
                // Scale animation
                scaleAnimators[idx] = ValueAnimator.ofFloat(0.7f, 1f);
                scaleAnimators[idx].setDuration(220);
                scaleAnimators[idx].addUpdateListener(animation -> {
                    segmentScales[idx] = (float) animation.getAnimatedValue();
                    invalidate();
                });
                alphaAnimators[idx].start();
                scaleAnimators[idx].start();
                // Only the last segment to start schedules the end of the sequence, timed to its
                // own 220 ms run.
                if (idx == SEGMENT_COUNT - 1) {
                    postDelayed(() -> animating = false, 220);
                }
            }, i * 100);
        }
    }

    /**
     * Runs in reverse order: LEFT at 0 ms, BOTTOM at 80, RIGHT at 160 and TOP at 240. Each fades
     * from 1 to 0 and shrinks to 0.7 over 180 ms. segmentsVisible stays true until TOP finishes,
     * so onDraw keeps drawing the fading segments.
     */
    public void animateHideSegments() {
        if (!segmentsVisible || animating) return;
        animating = true;
        cancelSegmentAnimators();
        for (int i = SEGMENT_COUNT - 1; i >= 0; i--) {
            final int idx = i;
            postDelayed(() -> {
                // Alpha animation
                alphaAnimators[idx] = ValueAnimator.ofFloat(1f, 0f);
                alphaAnimators[idx].setDuration(180);
                alphaAnimators[idx].addUpdateListener(animation -> {
                    segmentAlphas[idx] = (float) animation.getAnimatedValue();
                    invalidate();
                });
                // Scale animation
                scaleAnimators[idx] = ValueAnimator.ofFloat(1f, 0.7f);
                scaleAnimators[idx].setDuration(180);
                scaleAnimators[idx].addUpdateListener(animation -> {
                    segmentScales[idx] = (float) animation.getAnimatedValue();
                    invalidate();
                });
                alphaAnimators[idx].start();
                scaleAnimators[idx].start();
                // TOP (idx 0) starts last, at 240 ms, so its callback at 420 ms ends the sequence
                // and stops the drawing.
                if (idx == 0) {
                    postDelayed(() -> {
                        segmentsVisible = false;
                        animating = false;
                    }, 180);
                }
            }, (SEGMENT_COUNT - 1 - i) * 80);
        }
    }

    /**
     * A cancelled animator leaves its value at whatever it last wrote into the alpha and scale
     * arrays.
     */
    private void cancelSegmentAnimators() {
        for (int i = 0; i < SEGMENT_COUNT; i++) {
            if (alphaAnimators[i] != null && alphaAnimators[i].isRunning())
                alphaAnimators[i].cancel();
            if (scaleAnimators[i] != null && scaleAnimators[i].isRunning())
                scaleAnimators[i].cancel();
        }
    }

    // Método para definir o estado de um segmento
    public void setSegmentState(Direction direction, ChallengeState state) {
        switch (direction) {
            case TOP:
                topState = state;
                break;
            case RIGHT:
                rightState = state;
                break;
            case BOTTOM:
                bottomState = state;
                break;
            case LEFT:
                leftState = state;
                break;
        }
        invalidate();
    }

    /**
     * Scales by screen density. For example, 10 dp at density 2.0 gives 20 px.
     */
    float dpToPx(float dp) {
        return dp * getResources().getDisplayMetrics().density;
    }

    /**
     * Draws one marker. First comes an 80° arc centered on the direction's angle, just outside the
     * oval. Then a ball sits at that angle, then an icon: a check when COMPLETE, an arrow pointing
     * along the direction when ACTIVE, and no icon when INACTIVE.
     */
    private void drawSegment(Canvas canvas, RectF oval, Direction direction, ChallengeState state, float alpha, float scale) {
        // A segment whose show animation has not started yet, or that has fully faded, draws
        // nothing.
        if (alpha == 0f) return;
        // Decide theme
        boolean isDarkTheme = (getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK) == android.content.res.Configuration.UI_MODE_NIGHT_YES;
        // Light theme colors: subtle shadow for the balls
        int inactiveColor = isDarkTheme ? Color.parseColor("#80FFFFFF") : Color.parseColor("#FFD0D0D0");
        int activeColor = isDarkTheme ? Color.parseColor("#4CAF50") : Color.parseColor("#FF4CAF50");
        int completeColor = isDarkTheme ? Color.parseColor("#388E3C") : Color.parseColor("#FF388E3C");
        int circleColor = isDarkTheme ? Color.WHITE : Color.parseColor("#FFF5F5F5");
        int iconColor = isDarkTheme ? Color.BLACK : Color.parseColor("#FF444444");
        float shadowRadius = isDarkTheme ? 0f : dpToPx(4);
        int shadowColor = isDarkTheme ? 0 : Color.parseColor("#33000000");
        // The arc takes activeColor only when ACTIVE. COMPLETE and INACTIVE arcs share the
        // inactive color, and COMPLETE is shown on the ball instead.
        segmentPaint.setColor(state == ChallengeState.ACTIVE ? activeColor : inactiveColor);
        segmentPaint.setAlpha((int) (255 * alpha));
        segmentPaint.clearShadowLayer();
        // Centro e raio do oval
        float centerX = oval.centerX();
        float centerY = oval.centerY();
        float radiusX = oval.width() / 2;
        float radiusY = oval.height() / 2;
        float offset = dpToPx(10); // afastamento fixo
        // Canvas angles run clockwise from the positive x axis, with y growing downward, so -90 is
        // the top and 90 is the bottom.
        float angle = 0;
        switch (direction) {
            case TOP:
                angle = -90;
                break;
            case RIGHT:
                angle = 0;
                break;
            case BOTTOM:
                angle = 90;
                break;
            case LEFT:
                angle = 180;
                break;
        }
        // Arco afastado do oval pelo afastamento escalado
        float scaledOffset = offset * scale;
        RectF arcRect = new RectF(
                centerX - radiusX - scaledOffset,
                centerY - radiusY - scaledOffset,
                centerX + radiusX + scaledOffset,
                centerY + radiusY + scaledOffset
        );
        // The arc spans from angle-40 to angle+40. For example, TOP draws from -130° to -50°.
        float sweep = 80f;
        canvas.drawArc(
                arcRect,
                angle - sweep / 2,
                sweep,
                false,
                segmentPaint
        );
        // Bolinha na ponta do arco
        double angleRad = Math.toRadians(angle);
        // The ball uses the unscaled offset, so it stays in place while the arc gap and ball
        // radius animate. At RIGHT (angle 0), cos is 1 and sin is 0, putting it at
        // centerX+radiusX+offset, centerY.
        float ballX = (float) (centerX + (radiusX + offset) * Math.cos(angleRad));
        float ballY = (float) (centerY + (radiusY + offset) * Math.sin(angleRad));
        // 38 px at full scale and 26.6 px at scale 0.7.
        float ballRadius = 38 * scale;
        ballPaint.setColor(state == ChallengeState.COMPLETE ? completeColor : circleColor);
        ballPaint.setAlpha((int) (255 * alpha));
        // Cleared first because the same paint is reused for all four balls. The shadow is then
        // added only in the light theme.
        ballPaint.clearShadowLayer();
        if (!isDarkTheme) {
            ballPaint.setShadowLayer(shadowRadius, 0, 0, shadowColor);
        }
        canvas.drawCircle(ballX, ballY, ballRadius, ballPaint);
        // Ícone/desenho
        iconPaint.setColor(state == ChallengeState.COMPLETE ? Color.WHITE : iconColor);
        iconPaint.setAlpha((int) (255 * alpha));
        if (state == ChallengeState.COMPLETE) {
            // s is 80% of the ball radius. The two strokes run from the left middle down to the
            // bottom center, then up to the top right, forming a check.
            float s = ballRadius * 0.8f;
            canvas.drawLine(ballX - s / 2, ballY, ballX, ballY + s / 2, iconPaint);
            canvas.drawLine(ballX, ballY + s / 2, ballX + s / 2, ballY - s / 2, iconPaint);
        } else if (state == ChallengeState.ACTIVE) {
            // Each arrow is a shaft of length s through the ball's center, plus two head strokes
            // angled back s/4 from its tip.
            float s = ballRadius * 1.0f;
            switch (direction) {
                case TOP:
                    canvas.drawLine(ballX, ballY + s / 2, ballX, ballY - s / 2, iconPaint);
                    canvas.drawLine(ballX, ballY - s / 2, ballX - s / 4, ballY - s / 4, iconPaint);
                    canvas.drawLine(ballX, ballY - s / 2, ballX + s / 4, ballY - s / 4, iconPaint);
                    break;
                case BOTTOM:
                    canvas.drawLine(ballX, ballY - s / 2, ballX, ballY + s / 2, iconPaint);
                    canvas.drawLine(ballX, ballY + s / 2, ballX - s / 4, ballY + s / 4, iconPaint);
                    canvas.drawLine(ballX, ballY + s / 2, ballX + s / 4, ballY + s / 4, iconPaint);
                    break;
                case LEFT:
                    canvas.drawLine(ballX + s / 2, ballY, ballX - s / 2, ballY, iconPaint);
                    canvas.drawLine(ballX - s / 2, ballY, ballX - s / 4, ballY - s / 4, iconPaint);
                    canvas.drawLine(ballX - s / 2, ballY, ballX - s / 4, ballY + s / 4, iconPaint);
                    break;
                case RIGHT:
                    canvas.drawLine(ballX - s / 2, ballY, ballX + s / 2, ballY, iconPaint);
                    canvas.drawLine(ballX + s / 2, ballY, ballX + s / 4, ballY - s / 4, iconPaint);
                    canvas.drawLine(ballX + s / 2, ballY, ballX + s / 4, ballY + s / 4, iconPaint);
                    break;
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Fundo
        int save = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
        canvas.drawRect(0, 0, getWidth(), getHeight(), overlayPaint);
        // Recorta o oval do centro
        canvas.drawOval(ovalRect, transparentPaint);
        canvas.restoreToCount(save);
        // Desenha a borda se necessário
        if (showBorder) {
            canvas.drawOval(ovalRect, borderPaint);
        }
        // Desenha os segmentos em cada direção
        if (segmentsVisible || animating) {
            drawSegment(canvas, ovalRect, Direction.TOP, topState, segmentAlphas[0], segmentScales[0]);
            drawSegment(canvas, ovalRect, Direction.RIGHT, rightState, segmentAlphas[1], segmentScales[1]);
            drawSegment(canvas, ovalRect, Direction.BOTTOM, bottomState, segmentAlphas[2], segmentScales[2]);
            drawSegment(canvas, ovalRect, Direction.LEFT, leftState, segmentAlphas[3], segmentScales[3]);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Recomputes the oval for the new size, then makes the current fractions the baseline. If
        // a size animation is running at that moment, its in-between values become the new
        // baseline.
        updateOvalSize(ovalWidthPercent, ovalHeightPercent);
        originalWidthPercent = ovalWidthPercent;
        originalHeightPercent = ovalHeightPercent;
    }

    /**
     * Atualiza as dimensões do oval com base em percentuais da largura e altura
     * da view.
     *
     * @param widthPercent  Largura percentual (0.0 a 1.0)
     * @param heightPercent Altura percentual (0.0 a 1.0)
     */
    public void updateOvalSize(float widthPercent, float heightPercent) {
        int viewWidth = getWidth();
        int viewHeight = getHeight();

        // Does nothing before layout has given the view a size. onSizeChanged recomputes the oval
        // once it has one.
        if (viewWidth == 0 || viewHeight == 0) return;

        // For example, a 1080×1920 view with 0.7 and 0.6 gives a 756×1152 oval at left 162, top
        // 384, centered both ways.
        float ovalWidth = viewWidth * widthPercent;
        float ovalHeight = viewHeight * heightPercent;

        float left = (viewWidth - ovalWidth) / 2;
        float top = (viewHeight - ovalHeight) / 2;
        float right = left + ovalWidth;
        float bottom = top + ovalHeight;

        ovalRect.set(left, top, right, bottom);
        originalOvalRect.set(ovalRect);
        invalidate();
    }

    /**
     * Anima o oval para um tamanho maior
     *
     * @param durationMs Duração da animação em milissegundos
     */
    public void animateToLargerSize(long durationMs) {
        // With the defaults, this gives 0.91 width and 0.78 height. The factor applies to the
        // baseline, not the current size, so repeated calls do not keep growing the oval.
        float targetWidthPercent = originalWidthPercent * 1.3f;
        float targetHeightPercent = originalHeightPercent * 1.3f;
        animateToSize(targetWidthPercent, targetHeightPercent, durationMs);
    }

    /**
     * Anima o oval para retornar ao tamanho original
     *
     * @param durationMs Duração da animação em milissegundos
     */
    public void animateToOriginalSize(long durationMs) {
        animateToSize(originalWidthPercent, originalHeightPercent, durationMs);
    }

    /**
     * Anima o oval para um determinado tamanho
     *
     * @param targetWidthPercent  Largura alvo (0.0 a 1.0)
     * @param targetHeightPercent Altura alvo (0.0 a 1.0)
     * @param durationMs          Duração da animação em milissegundos
     */
    private void animateToSize(float targetWidthPercent, float targetHeightPercent, long durationMs) {
        // A running animation is cancelled, and the new one starts from the fractions it reached,
        // so the oval does not jump.
        if (sizeAnimator != null && sizeAnimator.isRunning()) {
            sizeAnimator.cancel();
        }

        float startWidthPercent = ovalWidthPercent;
        float startHeightPercent = ovalHeightPercent;

        sizeAnimator = ValueAnimator.ofFloat(0, 1);
        sizeAnimator.setDuration(durationMs);
        sizeAnimator.setInterpolator(new AccelerateDecelerateInterpolator());

        sizeAnimator.addUpdateListener(animation -> {
            // This is the interpolated fraction. For example, halfway from 0.7 to 0.91, a fraction
            // of 0.5 gives 0.805.
            float fraction = animation.getAnimatedFraction();

            float newWidthPercent = startWidthPercent + (targetWidthPercent - startWidthPercent) * fraction;
            float newHeightPercent = startHeightPercent + (targetHeightPercent - startHeightPercent) * fraction;

            ovalWidthPercent = newWidthPercent;
            ovalHeightPercent = newHeightPercent;

            updateOvalSize(newWidthPercent, newHeightPercent);
        });

        sizeAnimator.start();
    }

    /**
     * Reseta o oval para seu tamanho original
     */
    public void resetSize() {
        // Cancels first so no later frame of the running animation overwrites the reset. The oval
        // then jumps to the baseline with no animation.
        if (sizeAnimator != null && sizeAnimator.isRunning()) {
            sizeAnimator.cancel();
        }

        ovalWidthPercent = originalWidthPercent;
        ovalHeightPercent = originalHeightPercent;

        updateOvalSize(ovalWidthPercent, ovalHeightPercent);
    }

    /**
     * Retorna os boundaries do oval
     */
    public RectF getOvalBounds() {
        // Returns a copy, so callers cannot alter the oval that is drawn.
        return new RectF(ovalRect);
    }

    /**
     * Define se a borda do oval deve ser exibida
     */
    public void setShowBorder(boolean show) {
        this.showBorder = show;
        invalidate();
    }

    /**
     * Resets only the states. Visibility and animation values stay as they are, so visible markers
     * redraw as INACTIVE.
     */
    public void resetSegments() {
        // resetar segmentos
        topState = ChallengeState.INACTIVE;
        rightState = ChallengeState.INACTIVE;
        bottomState = ChallengeState.INACTIVE;
        leftState = ChallengeState.INACTIVE;
        invalidate();
    }
}
