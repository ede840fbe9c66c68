package com.lorriro.tez.screen.ui.isd.dashboard
