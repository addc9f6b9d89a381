/*
 * Empty BaseFragment subclass that adds no fields or behaviour of its own.
 */
package com.baidu.music.ui.local;

import com.baidu.music.ui.BaseFragment;

public class EditNormalFragment extends BaseFragment {

}
