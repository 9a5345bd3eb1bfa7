package com.zaltalia.videodownloader.downloader.ui.help

import androidx.fragment.app.Fragment

import com.zaltalia.videodownloader.R

/**
 * The first page of the how-to-download help, shown by DownloadHelpPageAdapter.
 */
class HelpOneFragment : Fragment(R.layout.fragment_help_one)
