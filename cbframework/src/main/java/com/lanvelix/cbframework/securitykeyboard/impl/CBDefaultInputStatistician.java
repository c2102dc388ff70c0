/*
 * Implements the input statistician as a no-op that ignores input, delete and reset and always
 * reports STRENGTH_LOW.
 */
package com.lanvelix.cbframework.securitykeyboard.impl;

import com.lanvelix.cbframework.securitykeyboard.CBInputStatistician;

public class CBDefaultInputStatistician implements CBInputStatistician {

    @Override
    public void input(char c) {

    }

    @Override
    public int getStrength() {
        return STRENGTH_LOW;
    }

    @Override
    public void reset() {

    }

    @Override
    public void delete() {

    }

}
