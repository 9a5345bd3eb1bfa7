package com.zaltalia.videodownloader.downloader.ui.help

import androidx.fragment.app.Fragment

import com.zaltalia.videodownloader.R

/**
 * The second page of the how-to-download help, shown by DownloadHelpPageAdapter.
 */
class HelpSecondFragment : Fragment(R.layout.fragment_help_second)
