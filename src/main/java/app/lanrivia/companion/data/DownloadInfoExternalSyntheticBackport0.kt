package app.lanrivia.companion.data
