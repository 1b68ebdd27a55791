package com.mitetro.net;

import androidx.appcompat.app.AppCompatActivity;

/** The launcher. */
public final class MainActivity extends AppCompatActivity {
}
