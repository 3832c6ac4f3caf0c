package com.echo.agent

import org.json.JSONObject

/** Инструмент для модели: имя, описание и JSON-схема параметров. */
class Tool(val name: String, val description: String, val parameters: JSONObject)
