package com.seltevia.wandhelper;

// Foundation compile stub; the launcher screen comes with its own issue.
public class PlayerActivity extends BaseActivity {
}
