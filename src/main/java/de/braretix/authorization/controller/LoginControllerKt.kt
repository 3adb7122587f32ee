package de.braretix.authorization.controller
