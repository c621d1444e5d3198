/*
 * Draws a progress bar as a reached bar, the percentage text and an unreached bar, left to right
 * along the vertical centre. The constructor reads the attributes into fields once. onMeasure fits
 * the height to the text or the thicker bar, and onDraw lays out the pieces from the current
 * progress.
 */
package com.seltevia.wandhelper;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * A horizontal ProgressBar that draws its percentage between the reached and the unreached part
 * of the bar; colours and sizes come from the NumberProgressBar attributes.
 */
public class NumberProgressBar extends ProgressBar {
	private int mReachedColor;
	private int mUnreachedColor;
	private int mTextColor;
	private float mReachedHeight;
	private float mUnreachedHeight;
	private float mTextSize;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public NumberProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs, android.R.attr.progressBarStyleHorizontal);
		float dp = getResources().getDisplayMetrics().density;
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.NumberProgressBar);
		mUnreachedColor = a.getColor(R.styleable.NumberProgressBar_progress_unreached_color, 0xFFCCCCCC);
		mReachedColor = a.getColor(R.styleable.NumberProgressBar_progress_reached_color, 0xFF3498DB);
		mReachedHeight = a.getDimension(R.styleable.NumberProgressBar_progress_reached_bar_height, 2 * dp);
		mUnreachedHeight = a.getDimension(R.styleable.NumberProgressBar_progress_unreached_bar_height, dp);
		mTextSize = a.getDimension(R.styleable.NumberProgressBar_progress_text_size, 12 * dp);
		mTextColor = a.getColor(R.styleable.NumberProgressBar_progress_text_color, mReachedColor);
		a.recycle();
		mPaint.setTextSize(mTextSize);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The height is the larger of the text's ascent-to-descent height and the thicker bar,
		// plus vertical padding; the width is whatever the parent offers.
		float h = Math.max(mPaint.descent() - mPaint.ascent(), Math.max(mReachedHeight, mUnreachedHeight));
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
				resolveSize((int) h + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		// This gives a rounded-down integer percentage: progress 37 of max 120 gives 3700 / 120 =
		// 30%.
		String text = getProgress() * 100 / getMax() + "%";
		float gap = mTextSize / 4;
		float textWidth = mPaint.measureText(text);
		float left = getPaddingLeft();
		float right = getWidth() - getPaddingRight();
		float cy = getHeight() / 2f;
		// The reached bar never uses the room taken by the text and its two gaps. With 300 px
		// between the paddings, 40 px of text and 3 px gaps, progress 50 of 100 ends the bar 127
		// px from the left padding.
		float reachedEnd = left + (right - left - textWidth - 2 * gap) * getProgress() / getMax();
		if (getProgress() > 0) {
			mPaint.setColor(mReachedColor);
			canvas.drawRect(left, cy - mReachedHeight / 2, reachedEnd, cy + mReachedHeight / 2, mPaint);
		}
		mPaint.setColor(mTextColor);
		// Subtracting half the sum of descent and ascent centres the glyph box on cy, because
		// ascent is negative.
		canvas.drawText(text, reachedEnd + gap, cy - (mPaint.descent() + mPaint.ascent()) / 2, mPaint);
		float unreachedStart = reachedEnd + textWidth + 2 * gap;
		// At full progress the text ends exactly at the right edge, so no unreached bar is drawn.
		if (unreachedStart < right) {
			mPaint.setColor(mUnreachedColor);
			canvas.drawRect(unreachedStart, cy - mUnreachedHeight / 2, right, cy + mUnreachedHeight / 2, mPaint);
		}
	}
}
