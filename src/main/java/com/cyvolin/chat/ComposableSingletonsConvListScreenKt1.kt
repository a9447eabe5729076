package com.cyvolin.chat
