package com.baidu.music.logic.service;

parcelable RadioChannel;
