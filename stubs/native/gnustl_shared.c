/* Stand-in for libgnustl_shared (the C++ runtime the real porsche library links against): the
 * porsche stand-in is plain C, so this library only has to exist for EncryptionUtil's loadLibrary. */
int gnustl_shared_standin(void) { return 0; }
