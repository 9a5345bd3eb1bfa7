package com.zaltalia.videodownloader.downloader.ui.help

import androidx.fragment.app.Fragment

import com.zaltalia.videodownloader.R

/**
 * The fourth and last page of the how-to-download help, shown by DownloadHelpPageAdapter.
 */
class HelpFourthFragment : Fragment(R.layout.fragment_help_fourth)
