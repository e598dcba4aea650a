/*
 * Turns a single-finger touch stream into paging input. Horizontal drags move a PageScroller pixel
 * by pixel, and on lift a fling or a long enough drag snaps it to a page. Quick touches become
 * taps and double taps, and an upward swipe reports the page end. A subclass supplies the four
 * callbacks and passes each MotionEvent to onTouchEvent, which follows only the first pointer and
 * hands every historical and current sample to dispatchAction, whose branches share the detector's
 * drag state. The remaining classes are small value holders, a bounding-rectangle builder and the
 * clamped page scroller.
 */
package com.zalridex.util;

import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

public final class TouchGestures
{
	public static abstract class PagingDetector
	{
		/**
		 * Slops come from the platform configuration in pixels and are squared once, so taps can
		 * be checked with distanceSquared without a square root. minSwipeVelocity turns 500 dp/s
		 * into pixels, so a density of 2 gives 1000 px/s.
		 */
		public PagingDetector(Context context, long pageCount)
		{
			DisplayMetrics metrics = context.getResources().getDisplayMetrics();
			screenWidth = (float) metrics.widthPixels;

			ViewConfiguration viewConfig = ViewConfiguration.get(context);
			doubleTapTimeout = ViewConfiguration.getDoubleTapTimeout();
			touchSlop = viewConfig.getScaledTouchSlop();
			pagingTouchSlop = viewConfig.getScaledPagingTouchSlop();
			doubleTapSlop = (float) viewConfig.getScaledDoubleTapSlop();
			touchSlopSquared = touchSlop * touchSlop;
			doubleTapSlopSquared = doubleTapSlop * doubleTapSlop;
			minSwipeDistance = 25.0f;
			minSwipeVelocity = 500.0f * metrics.density;
			maxFlingVelocity = viewConfig.getScaledMaximumFlingVelocity();

			long minTapTimeout = ViewConfiguration.getTapTimeout();

			// Sets the tap window halfway between the platform tap timeout and 180 ms; a 100 ms
			// timeout would give 100 + 40 = 140 ms.
			doubleTapWindow = minTapTimeout + (180L - minTapTimeout) / 2L;
			scroller = new PageScroller(screenWidth, pageCount);
			// Sets scrollOrigin to the scroller's starting middle position and reports the initial
			// progress.
			notifyScroll();
		}

		/**
		 * Only the pointer that went down first is followed. A lift by any other pointer is
		 * ignored, and once the active pointer is gone, moves are dropped because findPointerIndex
		 * returns -1.
		 */
		public final void onTouchEvent(MotionEvent e)
		{
			int action = -1;
			int actionIndex = -1;
			switch (e.getAction() & MotionEvent.ACTION_MASK)
			{
				case MotionEvent.ACTION_POINTER_UP:
				case MotionEvent.ACTION_UP:
					if (activePointerId == e.getPointerId(e.getActionIndex()))
					{
						actionIndex = e.findPointerIndex(activePointerId);
						action = MotionEvent.ACTION_UP;
						activePointerId = -1;
					}
					break;

				case MotionEvent.ACTION_DOWN:
					activePointerId = e.getPointerId(e.getActionIndex());
					actionIndex = e.findPointerIndex(activePointerId);
					action = MotionEvent.ACTION_DOWN;
					break;

				case MotionEvent.ACTION_MOVE:
					actionIndex = e.findPointerIndex(activePointerId);
					if (actionIndex != -1)
					{
						action = MotionEvent.ACTION_MOVE;
					}
					break;

				case MotionEvent.ACTION_CANCEL:
					actionIndex = e.findPointerIndex(activePointerId);
					action = MotionEvent.ACTION_CANCEL;
					activePointerId = -1;
					break;
			}
			if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_MOVE && action != MotionEvent.ACTION_CANCEL)
			{
				return;
			}

			int pointerCount = e.getPointerCount();
			// Samples are dispatched only when the followed pointer is present in this event.
			if (actionIndex >= 0 && actionIndex < pointerCount)
			{
				if (velocityTracker == null)
				{
					velocityTracker = VelocityTracker.obtain();
					velocity.clear();
				}
				velocityTracker.addMovement(e);

				// One sample object is reused for the whole event, so dispatchAction copies it
				// wherever it keeps a point. Historical positions go first, so moves are replayed
				// in time order.
				TouchSample sample = new TouchSample();
				for (int h = 0, historySize = e.getHistorySize(); h < historySize; h++)
				{
					sample.time = e.getHistoricalEventTime(h);
					sample.position.x = e.getHistoricalX(actionIndex, h);
					sample.position.y = e.getHistoricalY(actionIndex, h);
					dispatchAction(action, sample);
				}

				sample.time = e.getEventTime();
				sample.position.x = e.getX(actionIndex);
				sample.position.y = e.getY(actionIndex);
				dispatchAction(action, sample);
			}
		}

		protected abstract void onTap(float x, float y, long time);

		protected abstract void onDoubleTap();

		protected abstract void onPageEnd();

		protected abstract void onScroll(double position);

		private final float screenWidth;
		private final PageScroller scroller;
		private final long doubleTapTimeout;
		private final long doubleTapWindow;
		private final float touchSlop;
		private final float touchSlopSquared;
		private final float pagingTouchSlop;
		private final float doubleTapSlop;
		private final float doubleTapSlopSquared;
		private final float minSwipeDistance;
		private final float minSwipeVelocity;
		private final float maxFlingVelocity;
		private TouchSample downPoint = null;
		private TouchSample anchorPoint = null;
		private TouchSample currentPoint = null;
		private TouchPair startPair = null;
		private boolean isDragging = false;
		private boolean isScrolling = false;
		private boolean isDoubleTap = false;
		private int activePointerId = -1;
		/**
		 * Holds the scroller position between gestures, because the scroller itself is reset to
		 * its middle on every up and cancel. It is updated on each notifyScroll and restored on
		 * the next down.
		 */
		private long scrollOrigin;
		private VelocityTracker velocityTracker = null;
		private final Vec2 totalDelta = new Vec2();
		/**
		 * Holds the fractional pixel left over from the previous step. For example, off.x 3.7
		 * moves 3 and keeps 0.7, so a following 0.5 makes 1.2 and moves 1. Truncation is toward
		 * zero, so -2.5 moves -2 and keeps -0.5.
		 */
		private float stepRemainder = 0f;
		private final Vec2 velocity = new Vec2();

		/**
		 * Dragging starts once the horizontal distance from the down point passes touchSlop. The
		 * anchor then restarts at the down point, so the first step includes the slop distance
		 * already covered. totalDelta adds the absolute movement of each step on each axis.
		 */
		private void trackPaging(TouchSample currentSample)
		{
			if (downPoint != null)
			{
				Vec2 offset = Vec2.abs(currentSample.offsetFrom(downPoint));
				if (!isDragging && offset.x > touchSlop)
				{
					totalDelta.clear();
					stepRemainder = 0f;
					anchorPoint = new TouchSample(downPoint);
					isDragging = true;
				}
				if (isDragging)
				{
					Vec2 off = currentSample.offsetFrom(anchorPoint);
					Vec2 absOff = Vec2.abs(off);
					totalDelta.x += absOff.x;
					totalDelta.y += absOff.y;
					if (!isScrolling && offset.x + touchSlop > offset.y)
					{
						isScrolling = true;
					}
					// Finger moving right (positive off.x) lowers the scroller position. The
					// fractional part of each step is carried into the next one.
					final float step = off.x + stepRemainder;
					stepRemainder = isScrolling ? step - (long) step : 0f;
					if (isScrolling && scroller.consume((long) step))
					{
						notifyScroll();
					}
					anchorPoint = new TouchSample(currentSample);
				}
			}
		}

		/**
		 * Returns a bitmask of the PS_ flags. Horizontal and vertical swipes are judged
		 * separately, so both kinds of bit can be set together. Velocity is measured when the
		 * finger lifts.
		 */
		private int getDirection(TouchSample point1, TouchSample point2)
		{
			Vec2 offset = Vec2.abs(point2.offsetFrom(point1));
			Vec2 absVelocity = Vec2.abs(velocity);
			int direction = 0;

			// totalDelta only grows while dragging, so a vertical swipe cannot fire before the
			// horizontal slop is crossed. minSwipeVelocity is in px/s.
			boolean swipeV = absVelocity.y > absVelocity.x * 1.5f && absVelocity.y > minSwipeVelocity && totalDelta.y > minSwipeDistance && offset.y > pagingTouchSlop;
			boolean swipeH = isDragging && isScrolling && absVelocity.x > minSwipeVelocity && totalDelta.x > minSwipeDistance;

			if (swipeH)
			{
				if (velocity.x > 0)
				{
					direction |= PS_MOVERIGHT;
				}
				else
				{
					direction |= PS_MOVELEFT;
				}
			}
			if (swipeV)
			{
				if (velocity.y > 0)
				{
					direction |= PS_MOVEDOWN;
				}
				else
				{
					direction |= PS_MOVEUP;
				}
			}

			return direction;
		}

		private static final int PS_MOVEUP = 1;
		private static final int PS_MOVEDOWN = 2;
		private static final int PS_MOVERIGHT = 4;
		private static final int PS_MOVELEFT = 8;

		/**
		 * A second touch counts as a double tap when its down comes within doubleTapTimeout of the
		 * previous tap's lift and lies within doubleTapSlop of where that tap started.
		 */
		private boolean isDoubleTapPair(TouchPair pair, TouchSample comp)
		{
			if (pair == null)
			{
				return false;
			}
			if (comp.time - pair.end.time > doubleTapTimeout)
			{
				return false;
			}
			return !(Vec2.distanceSquared(pair.start.position, comp.position) > doubleTapSlopSquared);
		}

		/**
		 * A click must lift within doubleTapWindow and move no more than touchSlop in a straight
		 * line from its down point.
		 */
		private boolean isClick(TouchSample point1, TouchSample point2)
		{
			if (point2.time - point1.time > doubleTapWindow)
			{
				return false;
			}
			return !(Vec2.distanceSquared(point2.position, point1.position) > touchSlopSquared);
		}

		private void notifyScroll()
		{
			long pagePos = scroller.position;
			double progress = scroller.getProgress();

			scrollOrigin = pagePos;
			onScroll(progress);
		}

		/**
		 * A right move snaps to a lower page and a left move to a higher one. An upward swipe
		 * calls onPageEnd, and a downward swipe triggers nothing here.
		 */
		private void applyScroll(int v, boolean immediate)
		{
			if ((v & (PS_MOVELEFT | PS_MOVERIGHT)) > 0)
			{
				boolean isRightDir = (v & PS_MOVERIGHT) > 0;
				if (scroller.updatePosition(isRightDir, immediate))
				{
					notifyScroll();
				}
			}
			if ((v & PS_MOVEUP) > 0)
			{
				onPageEnd();
			}
		}

		/**
		 * Velocity is in pixels per second, capped at the maximum fling speed. The tracker is
		 * released after each reading and obtained again on the next event.
		 */
		private void computeVelocity()
		{
			if (velocityTracker != null)
			{
				velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);

				velocity.x = velocityTracker.getXVelocity();
				velocity.y = velocityTracker.getYVelocity();

				velocityTracker.recycle();
				velocityTracker = null;
			}
		}

		private void dispatchAction(int action, TouchSample currentSample)
		{
			switch (action)
			{
				case MotionEvent.ACTION_DOWN:
				{
					downPoint = new TouchSample(currentSample);

					// The double tap fires on the second down, not on its lift. startPair is
					// cleared right after, so only the tap just before this one can pair with it.
					isDoubleTap = isDoubleTapPair(startPair, downPoint);
					if (isDoubleTap)
					{
						onDoubleTap();
					}

					totalDelta.clear();
					scroller.reset();
					anchorPoint = null;
					currentPoint = null;
					startPair = null;
					isDragging = false;
					isScrolling = false;

					// Puts the scroller back at the position committed by the last notifyScroll,
					// which also becomes its end point for a fling.
					scroller.setPosition(scrollOrigin);

					break;
				}

				case MotionEvent.ACTION_MOVE:
					trackPaging(currentSample);
					break;

				case MotionEvent.ACTION_UP:
				{
					computeVelocity();

					if (downPoint != null)
					{
						currentPoint = new TouchSample(currentSample);

						if (isClick(downPoint, currentPoint))
						{
							// A single tap reports the down point through onTap and is kept as
							// the first half of a possible double tap. The up that completes a
							// double tap reports nothing.
							if (!isDoubleTap)
							{
								startPair = new TouchPair(downPoint, currentPoint);
								onTap(downPoint.position.x, downPoint.position.y, downPoint.time);
							}
						}
						else
						{
							// Runs the lift point through the drag logic first, so travelled and
							// the drag flags include the final movement.
							trackPaging(currentSample);

							int direction = getDirection(downPoint, currentPoint);
							boolean movedSideways = (direction & (PS_MOVELEFT | PS_MOVERIGHT)) > 0;
							boolean movedVertically = (direction & (PS_MOVEUP | PS_MOVEDOWN)) > 0;

							if (movedSideways)
							{
								applyScroll(direction & (PS_MOVELEFT | PS_MOVERIGHT), true);
							}
							if (isDragging && !movedSideways && scroller.travelled != 0)
							{
								Vec2 offset = Vec2.abs(currentPoint.offsetFrom(downPoint));
								// A drag of at least 3/8 of the screen width moves on in the
								// direction it was travelling, and a shorter one springs back. On
								// a 1080 px screen, a 500 px drag to the left makes travelled
								// negative, gives PS_MOVELEFT and moves to the next higher page. A
								// 200 px drag gives PS_MOVERIGHT, which rounds the live position
								// back down.
								boolean scrollLeft = offset.x >= (screenWidth * 3.0f / 8.0f) ? scroller.travelled < 0 : scroller.travelled > 0;
								int dirHint = (scrollLeft ? PS_MOVELEFT : PS_MOVERIGHT);
								applyScroll(dirHint, false);
							}
							if (movedVertically)
							{
								applyScroll(direction & (PS_MOVEUP | PS_MOVEDOWN), false);
							}
						}
					}

					totalDelta.clear();
					scroller.reset();
					downPoint = null;
					anchorPoint = null;
					currentPoint = null;
					isDragging = false;
					isScrolling = false;
					isDoubleTap = false;

					break;
				}

				case MotionEvent.ACTION_CANCEL:
				{
					totalDelta.clear();
					scroller.reset();
					downPoint = null;
					anchorPoint = null;
					currentPoint = null;
					startPair = null;
					isDragging = false;
					isScrolling = false;
					isDoubleTap = false;

					// Velocity is still read here, but only so that the tracker is released.
					computeVelocity();
					break;
				}
			}
		}
	}

	public static final class TouchSample
	{
		public TouchSample()
		{
		}

		/**
		 * Copies the position into a new Vec2, so the copy is not affected when onTouchEvent
		 * reuses its sample object.
		 */
		public TouchSample(TouchSample origin)
		{
			this.position = new Vec2(origin.position);
			this.time = origin.time;
		}

		public final Vec2 offsetFrom(TouchSample other)
		{
			return Vec2.subtract(this.position, other.position);
		}

		public Vec2 position = new Vec2();
		public long time = 0;
	}

	public static final class Vec2
	{
		public float x;
		public float y;

		public Vec2()
		{
			x = 0.0f;
			y = 0.0f;
		}

		public Vec2(Vec2 origin)
		{
			this.x = origin.x;
			this.y = origin.y;
		}

		public final void clear()
		{
			x = 0.0f;
			y = 0.0f;
		}

		private Vec2(float x, float y)
		{
			this.x = x;
			this.y = y;
		}

		public static Vec2 abs(Vec2 val)
		{
			return new Vec2(Math.abs(val.x), Math.abs(val.y));
		}

		public static Vec2 subtract(Vec2 lhs, Vec2 rhs)
		{
			return new Vec2(lhs.x - rhs.x, lhs.y - rhs.y);
		}

		public static float distanceSquared(Vec2 p1, Vec2 p2)
		{
			final float dx = p1.x - p2.x;
			final float dy = p1.y - p2.y;
			return dx * dx + dy * dy;
		}
	}

	public static final class TouchPair
	{
		public final TouchSample start;
		public final TouchSample end;

		public TouchPair(TouchSample point1, TouchSample point2)
		{
			this.start = new TouchSample(point1);
			this.end = new TouchSample(point2);
		}
	}

	/**
	 * Keeps both end samples and a Rect spanning them, with the corners sorted and truncated to
	 * whole pixels.
	 */
	public static final class TouchRange
	{
		public final float startX;
		public final float startY;
		public final long startTime;
		public final float endX;
		public final float endY;
		public final long endTime;
		public final Rect bounds;

		public TouchRange(TouchSample start, TouchSample end)
		{
			this.startX = start.position.x;
			this.startY = start.position.y;
			this.startTime = start.time;
			this.endX = end.position.x;
			this.endY = end.position.y;
			this.endTime = end.time;

			int minX;
			int maxX;
			if (startX < endX)
			{
				minX = (int) startX;
				maxX = (int) endX;
			}
			else
			{
				maxX = (int) startX;
				minX = (int) endX;
			}

			int minY;
			int maxY;
			if (startY < endY)
			{
				minY = (int) startY;
				maxY = (int) endY;
			}
			else
			{
				maxY = (int) startY;
				minY = (int) endY;
			}

			this.bounds = new Rect(minX, minY, maxX, maxY);
		}
	}

	/**
	 * Tracks a pixel position from 0 to (pageCount - 1) * pageSize. With pageSize 1080 and 5
	 * pages, the range is 4320 and reset puts the position at 2160, which is progress 0.5. A
	 * single page makes the range 0, so getProgress returns NaN.
	 */
	public static final class PageScroller
	{
		public PageScroller(double pageSize, long pageCount)
		{
			this.maxPosition = pageCount - 1;
			this.range = (double) this.maxPosition * pageSize;
			this.maxStep = (long) this.range;
			this.invRange = 1.0 / this.range;
			this.pageSize = pageSize;
			this.invPageSize = 1.0 / this.pageSize;
			reset();
		}

		public final void setPosition(long pos)
		{
			endPosition = pos;
			position = endPosition;
			travelled = 0;
		}

		/**
		 * Clamps the new position to the range and adds only the distance actually moved to
		 * travelled. From position 100, a delta of 150 stops at 0, moves 100 and returns true. A
		 * positive travelled means the position went down.
		 */
		public final boolean consume(long delta)
		{
			long actualStep = Math.min(Math.max(position - delta, 0), maxStep);
			actualStep = position - actualStep;
			position -= actualStep;
			travelled += actualStep;
			return actualStep != 0;
		}

		/**
		 * Snapping rounds the page index down, and moves one page lower when the position is
		 * already on a page boundary. Otherwise it rounds up, and moves one page higher on a
		 * boundary. The end point is the position at the gesture's down. With pageSize 1080, an
		 * end point of 2160 snaps down to 1080, while a live position of 1500 snapping up gives
		 * 2160. Returns whether the position changed.
		 */
		public final boolean updatePosition(boolean snap, boolean useEndPoint)
		{
			double stepIndex = (double) (useEndPoint ? endPosition : position) * invPageSize;
			double snapIndex = snap ? Math.floor(stepIndex) : Math.ceil(stepIndex);
			if (snap)
			{
				if (stepIndex == snapIndex)
				{
					snapIndex -= 1.0;
				}
			}
			else
			{
				if (stepIndex == snapIndex)
				{
					snapIndex += 1.0;
				}
			}
			if (snapIndex < 0.0)
			{
				snapIndex = 0.0;
			}
			if (snapIndex > maxPosition)
			{
				snapIndex = maxPosition;
			}
			long snappedRange = (long)(snapIndex * pageSize);
			if (snappedRange != position)
			{
				position = snappedRange;
				return true;
			}
			return false;
		}

		public final double getProgress()
		{
			return (double) position * invRange;
		}

		public final void reset()
		{
			setPosition(maxStep / 2);
		}

		/**
		 * Reset to 0 by setPosition and read by the detector's lift handling.
		 */
		long travelled = 0;

		private final double maxPosition;
		private final double range;
		private final double invRange;
		private final double pageSize;
		private final double invPageSize;
		private final long maxStep;
		private long endPosition;
		long position = 0;
	}
}
