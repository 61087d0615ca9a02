/*
 * Shows a one-field guided step for a connect code: the activity adds ConnectCodeStepFragment as
 * root, the fragment supplies the guidance text and one editable action, and finishing an edit
 * saves the text through KwSharedPreference and closes the activity.
 */
package com.bravero.kiwidisktv.ui.guidedstep

import android.app.Activity
import android.os.Bundle
import androidx.leanback.app.GuidedStepFragment
import androidx.leanback.widget.GuidanceStylist
import androidx.leanback.widget.GuidedAction
import com.bravero.kiwidisktv.R
import com.bravero.kiwidisktv.util.KwSharedPreference

/*
 * Hosts ConnectCodeStepFragment, where the TV connect code is entered.
 */
class GuidedStepActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Skipped on recreation, where the fragment manager restores the step itself, so no second
        // step is stacked.
        if (savedInstanceState == null) {
            GuidedStepFragment.addAsRoot(this, ConnectCodeStepFragment(), android.R.id.content)
        }
    }
}

/**
 * One editable action: the code entered is stored with KwSharedPreference.setTvConnectCode, and
 * the step closes.
 */
class ConnectCodeStepFragment : GuidedStepFragment() {

    override fun onCreateGuidance(savedInstanceState: Bundle?): GuidanceStylist.Guidance {
        return GuidanceStylist.Guidance(getString(R.string.guidedstep_fragment),
            getString(R.string.connect_code_description), "", null)
    }

    override fun onCreateActions(actions: MutableList<GuidedAction>, savedInstanceState: Bundle?) {
        // The edit field starts empty each time the step opens.
        actions.add(GuidedAction.Builder(activity)
            .title(R.string.connect_code)
            .editTitle("")
            .editable(true)
            .build())
    }

    override fun onGuidedActionEditedAndProceed(action: GuidedAction): Long {
        // Whatever text was entered is saved, an empty one included.
        KwSharedPreference.setTvConnectCode(activity, action.editTitle.toString())
        activity.finish()
        return GuidedAction.ACTION_ID_CURRENT
    }
}
