package com.dorsavio.stormhtsystem.activity

import androidx.appcompat.app.AppCompatActivity

class RecieveDataClass : AppCompatActivity()
