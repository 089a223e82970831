package com.ixvaria.data.ocr
