package com.teltafen.utils;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Subclasses override the onSwipe hooks; each one does nothing by default.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {

    private final GestureDetector gestureDetector;

    public OnSwipeTouchListener (Context context){
        gestureDetector = new GestureDetector(context, new GestureListener());
    }

    public void onSwipeLeft(){

    }

    public void onSwipeRight(){

    }

    public void onSwipeTop(){

    }

    public void onSwipeBottom(){

    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // A swipe ends as a cancel, so the view's own click fires only on a tap
        if (gestureDetector.onTouchEvent(motionEvent) && motionEvent.getActionMasked() == MotionEvent.ACTION_UP) {
            motionEvent.setAction(MotionEvent.ACTION_CANCEL);
        }
        return false;
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener{


        /**
         * Distance is in pixels and speed in pixels per second. Both must be above 100 for a swipe
         * to count.
         */
        private static final int SWIPE_THRESHOLD = 100;
        private static final int SWIPE_VELOCITY_THRESHOLD = 100;

        //onDown have to return true all the time

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }



        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            boolean result = false;


            try {

               // Example: a fling moving 150 px right and 40 px down at 300 px/s horizontally
               // calls onSwipeRight. A fling of only 80 px right calls nothing. Equal horizontal
               // and vertical distances fall to the vertical check.
               float diffY = e2.getY() - e1.getY();
               float difX = e2.getX() - e1.getX();


               //find the fling to right, left, top, bottom
                //only one result wil be true, top, bottom, left, right at a time

                if (Math.abs(difX) > Math.abs(diffY)){
                    //left, right
                    if (Math.abs(difX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD ){
                        if (difX > 0){
                            onSwipeRight();
                        }

                        else {
                            onSwipeLeft();
                        }

                    }

                }

                else {
                    //top bottom swipe check
                    if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD){
                        if (diffY > 0){
                            onSwipeBottom();
                        }
                        else {
                            onSwipeTop();
                        }
                    }
                }
                // True whenever no exception occurs, even if no hook fired.
                result = true;
            }catch (Exception e){
                // An exception while reading the events leaves the result false.
                e.printStackTrace();
            }
            return result;
        }
    }

}
