/*
 * Bottom sheet offering three kinds of new task. A tap reports the matching TaskType to the parent
 * fragment and closes the sheet.
 */
package com.vallelix.ui.fragments.tasks

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import nl.vallelix.flexjet.R
import nl.vallelix.vallelix.databinding.FragmentOptionsTaskCreateBinding

class TaskCreateOptionsFragment: BottomSheetDialogFragment(), View.OnClickListener {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        return FragmentOptionsTaskCreateBinding.inflate(inflater).apply {
            // All three containers share this fragment as listener, so onClick tells them apart by
            // view id.
            personalTaskContainer.setOnClickListener(this@TaskCreateOptionsFragment)
            sharedGroupTaskContainer.setOnClickListener(this@TaskCreateOptionsFragment)
            individualGroupTaskContainer.setOnClickListener(this@TaskCreateOptionsFragment)
        }.root
    }

    override fun onClick(v: View) {
        (parentFragment as? TaskCreateOptionsSelectionListener)?.apply {
            val option = when(v.id) {
                // Container ids and enum names differ: personal maps to INDIVIDUAL and individual
                // group maps to SPLIT.
                R.id.personalTaskContainer -> TaskType.INDIVIDUAL
                R.id.sharedGroupTaskContainer -> TaskType.SHARED
                R.id.individualGroupTaskContainer -> TaskType.SPLIT
                else -> null
            }

            if (option != null) {
                onTaskCreateOptionSelected(option)
            }
        }

        // Runs on every click, whether or not an option was reported.
        dismiss()
    }

    interface TaskCreateOptionsSelectionListener {
        fun onTaskCreateOptionSelected(option: TaskType)
    }

    companion object {

        val TAG: String = TaskCreateOptionsFragment::class.java.simpleName

        fun newInstance() = TaskCreateOptionsFragment()

    }
}
