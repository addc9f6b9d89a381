package com.baidu.music.common.plugin;

parcelable PluginTrack;
