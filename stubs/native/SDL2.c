/* Stand-in for SDL's native library. The Java stand-in calls nothing in it, so it is empty. */
