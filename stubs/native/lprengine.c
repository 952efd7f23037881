/*
 * Stand-in for the native libraries of a licence-plate recognition engine's SDK (libjgx, libjcmanpr)
 * that dksh.lpr.freeflow.FreeFlow loads with System.loadLibrary. The Java stand-ins in stubs/gx and
 * stubs/cm do the work, so the libraries hold no code; they only have to load.
 * Build: gcc -shared -fPIC -o libjgx.so lprengine.c && gcc -shared -fPIC -o libjcmanpr.so lprengine.c
 */
int lprengine_stub_loaded(void) { return 1; }
