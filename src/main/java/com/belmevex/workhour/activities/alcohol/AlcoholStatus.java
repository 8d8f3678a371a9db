package com.belmevex.workhour.activities.alcohol;

/**
 * Where the alcohol test stands.
 */
public enum AlcoholStatus {
    NotConnect, waitingBlow, NoBlow, Blow, BlowCompleted
}
