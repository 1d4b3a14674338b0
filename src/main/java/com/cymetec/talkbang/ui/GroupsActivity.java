package com.cymetec.talkbang.ui;

/**
 * The group list screen. The search screens compare the top activity with its class name.
 */
public class GroupsActivity extends BaseActivity {
}
