/*
 * Draws a four-character code and checks what the member types against it. The constructor picks
 * the code once. Every onDraw paints four new random grey lines behind it, but the code itself
 * stays the same. isEquals compares the typed text with the stored code.
 */
package norvavo.adwiki;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Random;

/**
 * Verification code: draws a random four-character code that the member types back.
 */
public class CheckView extends View {
    private static final String CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final int CODE_LENGTH = 4;
    private final Random mRandom = new Random();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String mCode;

    public CheckView(Context context) {
        this(context, null);
    }

    public CheckView(Context context, AttributeSet attrs) {
        super(context, attrs);
        StringBuilder code = new StringBuilder();
        // Each character is drawn uniformly from the 32, which gives 32^4 = 1,048,576 possible
        // codes.
        for (int i = 0; i < CODE_LENGTH; i++) {
            code.append(CHARS.charAt(mRandom.nextInt(CHARS.length())));
        }
        mCode = code.toString();
        mPaint.setFakeBoldText(true);
    }

    /**
     * True when the typed text is the drawn code, in either case.
     */
    public boolean isEquals(String typed) {
        // The input is trimmed and the case ignored, so " ab3k " matches "AB3K". A null argument
        // throws.
        return mCode.equalsIgnoreCase(typed.trim());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The default size is 120×44 dp. At density 2.0 that is 240×88 px. resolveSize lets an
        // EXACTLY spec replace it and an AT_MOST spec cap it.
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize((int) (120 * density), widthMeasureSpec),
                resolveSize((int) (44 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.rgb(0xEE, 0xEE, 0xEE));
        int width = getWidth();
        int height = getHeight();
        // A few light lines behind the characters.
        mPaint.setStrokeWidth(2);
        mPaint.setColor(Color.rgb(0xBB, 0xBB, 0xBB));
        for (int i = 0; i < 4; i++) {
            // nextInt(width + 1) gives 0..width inclusive, and the +1 keeps the bound positive
            // when the size is still 0.
            canvas.drawLine(mRandom.nextInt(width + 1), mRandom.nextInt(height + 1),
                    mRandom.nextInt(width + 1), mRandom.nextInt(height + 1), mPaint);
        }
        mPaint.setColor(Color.rgb(0x2D, 0x2E, 0x34));
        // The text takes 60% of the view height, so at 88 px it is 52.8 px.
        mPaint.setTextSize(height * 0.6f);
        // The width is split into CODE_LENGTH + 1 gaps, and each character is centered on a gap
        // boundary. At a width of 240, step is 48 and the centers are 48, 96, 144 and 192.
        float step = width / (float) (CODE_LENGTH + 1);
        // ascent is negative, so this baseline puts the middle of the glyph box at height / 2.
        float baseline = (height - mPaint.ascent() - mPaint.descent()) / 2;
        for (int i = 0; i < CODE_LENGTH; i++) {
            String c = String.valueOf(mCode.charAt(i));
            // Half the measured glyph width is subtracted, so each character is centered on its x
            // position.
            canvas.drawText(c, step * (i + 1) - mPaint.measureText(c) / 2, baseline, mPaint);
        }
    }
}
