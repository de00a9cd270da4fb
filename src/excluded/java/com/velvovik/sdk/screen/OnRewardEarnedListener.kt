package com.velvovik.sdk.screen

import com.velvovik.sdk.AdContent

/**
 * Used to receive a notification when a user earned a reward for a rewarded ad.
 */
fun interface OnRewardEarnedListener {

    /**
     * Called when the user earned the reward.
     *
     * @param ad Object with the details of fulfilling the rewarded conditions.
     */
    fun onUserEarnedReward(ad: AdContent)

}
