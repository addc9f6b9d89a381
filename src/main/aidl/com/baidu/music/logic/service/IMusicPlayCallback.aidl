package com.baidu.music.logic.service;

/**
 * Registered with IMusicPlayService.registerCallback; the service keeps it in a
 * RemoteCallbackList and so far calls nothing on it.
 */
interface IMusicPlayCallback {
}
