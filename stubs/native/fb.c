/* Stand-in for libfb, the React Native host's native support library that ReactInitializer loads at
 * start; the host stand-in is plain Java, so this library only has to exist. */
int fb_standin(void) { return 0; }
