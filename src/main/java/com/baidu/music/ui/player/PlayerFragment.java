package com.baidu.music.ui.player;

import com.baidu.music.ui.BaseFragment;

/**
 * The song player page of the earlier form. UIMain now shows PlayerFragmentNew; the code that
 * tells which page an action came from (share logs, the service controller) tests for both, so a
 * page of either kind counts as the player.
 */
public class PlayerFragment extends BaseFragment {
}
