/*
 * Gives the game's activity a class in this package; all of its behaviour comes from
 * AndroidActivity, which it extends unchanged.
 */
package com.ea.android;

import com.ea.common.AndroidActivity;

public class Main extends AndroidActivity
{
}
