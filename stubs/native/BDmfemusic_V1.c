/*
 * Stand-in for the native front end BDmfemusic_V1 behind com.baidu.voicerecognition.android.JNI
 * (song recognition). The original cannot be had; this stand-in runs the plain energy-based
 * detector of mfe_engine.h (sound above an absolute floor) and hands back the recorded sound as PCM or as per-frame features
 * (log energy and zero crossings). It recognizes nothing.
 */
#define MFE_SOUND_ONLY
#define MFE_JNI(name) Java_com_baidu_voicerecognition_android_JNI_##name
#include "mfe_engine.h"
