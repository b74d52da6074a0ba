package com.gartavan.secretary.ui
