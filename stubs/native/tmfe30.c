/*
 * Stand-in for the native speech front end tmfe30 behind cn.thinkit.libtmfe.test.JNI (voice
 * search). The original cannot be had; this stand-in runs the plain energy-based detector of
 * mfe_engine.h on the recorded PCM and hands back the detected speech. It recognizes nothing.
 */
#define MFE_JNI(name) Java_cn_thinkit_libtmfe_test_JNI_##name
#include "mfe_engine.h"
