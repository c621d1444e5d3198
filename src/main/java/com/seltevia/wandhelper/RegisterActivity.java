package com.seltevia.wandhelper;

// Foundation compile stub; the real class comes with the about screen.
public class RegisterActivity extends BaseActivity {
}
