/*
 * The kinds of player; STREAM is the only one.
 */
package com.cynelor.lagusitinurhaliza;

enum PlayerType {
    STREAM
}
