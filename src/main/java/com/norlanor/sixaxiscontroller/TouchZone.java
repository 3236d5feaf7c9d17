package com.norlanor.sixaxiscontroller;

/**
 * Simple class to hold touch button data.
 */
class TouchZone {
   enum ZoneType { ANALOG, DIGITAL, DPAD }

   public String inputName; // Key mapping
   public float radius = 0.1f; // Touch area radius; a new analog or dpad zone starts at 0.1
   public float centerX = 0; // Touch area position
   public float centerY = 0;
   public int state = 0; // Touch state, 1 to 4 for a swipe left, right, up or down
   public int mode = 0; // Touch mode
   public int swipeDistance = 30; // Digital swipe distance
   public boolean doubleTap = false; // Digital double tap
   public int doubleTapDelay = 3; // Digital double delay

   public boolean relative = false; // Analog relative
   public boolean wrap = false; // Analog wrap
   public boolean swap = false; // Analog swap axes
   public boolean invertX = false; // Analog invert x
   public boolean invertY = false; // Analog invert y
   public int sensitivity = 20; // Analog total sensitivity
   public int deadZone = 25; // Analog dead area
   public int delay = 1; // Analog delay
   public int exponential = 20; // Analog exponential curve

   public boolean drag = false; // Dpad drag
   public int dragDelay = 0; // Dpad drag delay

   /**
    * Offsets are in the same units as radius; with radius 0.2 the sizer ring spans 0.25 to 0.325
    * from the centre.
    */
   public static final float MIN_SIZER_OFFSET = 0.05f; // Min/max sizer position offset from the edge of
                                                       // touch area
   public static final float MAX_SIZER_OFFSET = 0.125f;
   /**
    * Added after the radius division, so it is the same absolute margin for every zone.
    */
   public static final float OVERLAP = 0.1f; // Extra radius added for touch detection
   /**
    * Non-final and 0 until assigned elsewhere, so setRadius applies no minimum before then.
    */
   public static float MIN_ANALOG_RADIUS = 0f; // Minimum acceptable radius for
                                               // analog buttons
   public static float BUTTON_RADIUS = 0f; // Radius for regular buttons

   public TouchZone() {
   }

   boolean isAnalog() {
      // Throws if name is null; only these two names count as analog.
      return (inputName.equals("ANALOG_LEFT") || inputName.equals("ANALOG_RIGHT"));
   }

   ZoneType getType() {
      // Analog is checked first; any name other than the two analog ones and DPAD is digital, and
      // a null name throws.
      if (isAnalog())
         return ZoneType.ANALOG;
      if (inputName.equals("DPAD"))
         return ZoneType.DPAD;
      return ZoneType.DIGITAL;
   }

   /**
    * Only analog zones get the minimum; dpad and digital radii are taken as given.
    */
   void setRadius(float newRadius) {
      // Sets the calculated radius for the button
      // Analog button are given a minimum radius
      if (isAnalog())
         radius = Math.max(MIN_ANALOG_RADIUS, newRadius);
      else
         radius = newRadius;
   }

   /**
    * aspect is divY / divX: with divX 1000 and divY 500 it is 0.5, so a y offset of 0.2 counts as
    * 0.1.
    */
   float distanceWithin(float touchX, float touchY, float divX, float divY) {
      // A digital zone's radius is in pixels, so it is taken over divX like the touch position
      return intersect(touchX, touchY, divY / divX, getType() == ZoneType.DIGITAL ? divX : 1.0f);
   }

   /**
    * Worked case: radius 0.1, radiusDiv 1 and aspect 1 give a hit radius of 0.2, so a touch 0.15
    * away returns 0.15.
    */
   float intersect(float touchX, float touchY, float aspect, float radiusDiv) {
      // Calculate the distance; take the aspect ratio into account
      float distX = (touchX - centerX);
      // Only y is scaled by aspect, so x and y are measured in different units and aspect brings
      // them onto one scale.
      float distY = (touchY - centerY) * aspect;

      // Add overlap to radius for touch detection
      float calcRadius = radius / radiusDiv + OVERLAP;
      // The squared distance is compared to the squared radius so the root is taken only on a hit.
      float distSquared = distX * distX + distY * distY;

      // Pythagoras' theorem
      if (distSquared < (calcRadius * calcRadius)) {
         // Returns the distance so the caller can pick the nearest button; -1 means a miss and can
         // never be a real distance.
         return (float) Math.sqrt(distSquared);
      }

      // No intersect
      return -1;
   }

   /**
    * Unlike intersect, this applies neither OVERLAP nor a radius divisor.
    */
   boolean isInRing(float touchX, float touchY, float aspect) {
      // Calculate the distance; take the aspect ratio into account
      float distX = (touchX - centerX);
      float distY = (touchY - centerY) * aspect;

      // Calculate a ring for the sizer
      float distSquared = distX * distX + distY * distY;
      // Both bounds are strict, so a touch exactly on either edge of the ring is not a sizer hit.
      float calcMinRadius = radius + MIN_SIZER_OFFSET;
      float calcMaxRadius = radius + MAX_SIZER_OFFSET;

      // Check if the distance is between the two
      if (distSquared > calcMinRadius * calcMinRadius && distSquared < calcMaxRadius * calcMaxRadius) {
         return true;
      }

      // No intersect
      return false;
   }
}
