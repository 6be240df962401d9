package com.belvetec.ang.service

// OK is a live/server probe that answered; PASS is BulkProbe's payload proof.
enum class ProbeOutcome { OK, FAIL, SKIPPED, PASS }
